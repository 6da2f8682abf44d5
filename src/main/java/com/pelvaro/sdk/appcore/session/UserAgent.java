package com.pelvaro.sdk.appcore.session;

/**
 * The user agent the SDK presents to the gateway: the platform's HTTP user agent.
 */
public final class UserAgent {

    private UserAgent() {
    }

    public static String get() {
        return System.getProperty("http.agent");
    }
}
