/*
 * Sends one request to the gateway's rewrite-mode service and turns the status code into a yes or
 * no, run as a Callable so it can be submitted to an executor. On https it checks the gateway's
 * certificate with the trust managers pooled in TrustStore instead of the platform default.
 */
package com.pelvaro.mvpn.d;

import android.content.Context;

import com.pelvaro.mvpn.a.TrustStore;
import com.pelvaro.mvpn.c.Logger2;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Asks the gateway whether SecureBrowse is on: its rewrite-mode service answers with a redirect
 * when it is.
 */
public class SecureBrowseChecker implements Callable<Boolean> {
    private static final String TAG = "MVPN-SBChecker";
    private final String url;
    private final String userAgent;
    private final Context context;

    public SecureBrowseChecker(String url, String userAgent, Context context) {
        this.url = url;
        this.userAgent = userAgent;
        this.context = context;
    }

    @Override
    public Boolean call() throws Exception {
        // The service path is appended to the given URL as is, so that URL should not end with a
        // slash.
        HttpURLConnection connection = (HttpURLConnection) citrix.java.net.URL.openConnection(
                citrix.java.net.URL.createObject(url + "/AGServices/rewriteMode"));
        if (connection instanceof HttpsURLConnection) {
            // The TLS context accepts the gateway chain only when a pooled trust manager does;
            // with none pooled, the handshake fails.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, new TrustManager[]{TrustStore.getTrustManager()}, null);
            citrix.javax.net.ssl.HttpsURLConnection.setSSLSocketFactory((HttpsURLConnection) connection, sslContext.getSocketFactory());
        }
        // Redirects must not be followed, otherwise the 302 that signals SecureBrowse would never
        // be seen.
        connection.setInstanceFollowRedirects(false);
        if (userAgent != null) {
            citrix.java.net.HttpURLConnection.setRequestProperty(connection, "User-Agent", userAgent);
        }
        try {
            int code = citrix.java.net.HttpURLConnection.getResponseCode(connection);
            Logger2.getInstance().debug(TAG, "Rewrite mode service answered " + code);
            // Only 302 means on; 200, 301 or any other code means off.
            return code == HttpURLConnection.HTTP_MOVED_TEMP;
        } finally {
            // Disconnects in finally, so the connection is released even when reading the code
            // throws.
            citrix.java.net.HttpURLConnection.disconnect(connection);
        }
    }
}
