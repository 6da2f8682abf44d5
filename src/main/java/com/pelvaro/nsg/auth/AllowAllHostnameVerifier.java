package com.pelvaro.nsg.auth;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name, for the sign-on task that made it.
 */
public class AllowAllHostnameVerifier implements HostnameVerifier {
    private final NsgAuthTask task;

    public AllowAllHostnameVerifier(NsgAuthTask task) {
        this.task = task;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
