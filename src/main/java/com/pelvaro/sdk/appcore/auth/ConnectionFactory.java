/*
 * Creates the HTTPS connections used by the auth handlers and the gateway probe, with redirects
 * disabled, the UserAgent.get() header and the default SSL socket factory. The cast fails with
 * ClassCastException for a URL that is not HTTPS.
 */
package com.pelvaro.sdk.appcore.auth;

import com.pelvaro.sdk.appcore.session.UserAgent;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ConnectionFactory {

    static HttpsURLConnection createConnection(URL baseUrl) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) citrix.java.net.URL.openConnection(baseUrl);
        citrix.javax.net.ssl.HttpsURLConnection.setInstanceFollowRedirects(connection, false);
        citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "User-Agent", UserAgent.get());
        citrix.javax.net.ssl.HttpsURLConnection.setSSLSocketFactory(connection,
                (SSLSocketFactory) citrix.javax.net.ssl.SSLSocketFactory.getDefault());
        return connection;
    }

}
