// Stand-in for Google Analytics v4 (play-services-analytics is not served here): makes trackers
// from the app's tracker configuration and holds the app's opt-out. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private volatile boolean mAppOptOut;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    /** A tracker for the tracking id that the xml resource configurationResId names (ga_trackingId). */
    public Tracker newTracker(int configurationResId) {
        String trackingId = null;
        XmlResourceParser parser = mContext.getResources().getXml(configurationResId);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker configuration " + configurationResId, e);
        } finally {
            parser.close();
        }
        return new Tracker(this, trackingId);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
