package com.pelvaro.sdk.analytics.api;

import android.os.Bundle;

import com.pelvaro.analytics.Analytics;

/**
 * Hands the events and user properties that other apps write to the secure storage provider on to
 * this app's tracker.
 */
public class SecureStorageAnalyticsHelper {

    private SecureStorageAnalyticsHelper() {
    }

    public static void logEvent(String eventCategory, String eventAction, Bundle extraParams) {
        Analytics.logEvent(eventCategory, eventAction, extraParams);
    }

    public static void setUserProperty(String key, String value) {
        Analytics.recordUserProperty(key, value);
    }
}
