package com.pelvaro.nsg.auth;

import com.pelvaro.sdk.appcore.session.UserAgent;

/**
 * The user agent of the sign-on requests: the SDK's.
 */
public class UserAgentProvider {
    public static String getUserAgent() {
        return UserAgent.get();
    }
}
