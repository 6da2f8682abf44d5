package com.pelvaro.sdk.googleanalytics.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;

/**
 * Sends the SDK's event hits to the Google Analytics property of the given tracking id type,
 * marked with the client id it was initialised with.
 */
public class GoogleAnalyticsAPI {

    /**
     * The Google Analytics property the hits go to. The tracking ids are placeholders: the real
     * ones are not part of the project.
     */
    public enum TrackingIdType {
        PRODUCTION("GA_TRACKING_ID_SDK_PRODUCTION_PLACEHOLDER"),
        QA("GA_TRACKING_ID_SDK_QA_PLACEHOLDER");

        private final String trackingId;

        TrackingIdType(String trackingId) {
            this.trackingId = trackingId;
        }
    }

    private static GoogleAnalyticsAPI sInstance;

    private final Tracker tracker;

    private GoogleAnalyticsAPI(Tracker tracker) {
        this.tracker = tracker;
    }

    public static synchronized void initialize(Context context, String clientId, TrackingIdType type) {
        if (TextUtils.isEmpty(clientId)) {
            throw new GoogleAnalyticsException("No client id for Google Analytics");
        }
        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(type.trackingId);
        tracker.set("&cid", clientId);
        sInstance = new GoogleAnalyticsAPI(tracker);
    }

    /** The instance of the last initialize call; null before it. */
    public static synchronized GoogleAnalyticsAPI getInstance() {
        return sInstance;
    }

    public void saveEventHit(String category, String action, int value, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value);
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }
        tracker.send(builder.build());
    }
}
