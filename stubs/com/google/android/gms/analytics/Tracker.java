// Stand-in for Google Analytics v4 (play-services-analytics is not served here): keeps the hits
// it is given, unless the app opted out, where a test can read them; sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private final List<Map<String, String>> mSentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> mParams = new HashMap<>();
    private volatile boolean mAutoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    /** Sets a parameter that every later hit carries. */
    public synchronized void set(String key, String value) {
        mParams.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        if (mAnalytics.getAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        hit.put("&tid", mTrackingId);
        mSentHits.add(hit);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public boolean isAutoActivityTrackingEnabled() {
        return mAutoActivityTracking;
    }

    /** The hits this tracker was given, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (mSentHits) {
            return new ArrayList<>(mSentHits);
        }
    }
}
