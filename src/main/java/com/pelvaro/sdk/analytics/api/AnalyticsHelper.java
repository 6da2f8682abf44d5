package com.pelvaro.sdk.analytics.api;

import android.content.Context;

import com.pelvaro.analytics.Analytics;

/**
 * The SDK's entry to analytics: picks the tracker that com.pelvaro.analytics.Analytics sends to.
 */
public class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /** The id the Google Analytics tracker is initialised with. */
    public static void setClientId(String id) {
        Analytics.setTrackingId(id);
    }

    public static void setInstance(Context context, AnalyticsProvider provider) {
        Analytics.init(context, provider);
    }
}
