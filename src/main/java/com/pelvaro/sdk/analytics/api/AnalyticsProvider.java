package com.pelvaro.sdk.analytics.api;

/**
 * Where the SDK's analytics events go.
 */
public enum AnalyticsProvider {
    GOOGLE_ANALYTICS,
    FIREBASE
}
