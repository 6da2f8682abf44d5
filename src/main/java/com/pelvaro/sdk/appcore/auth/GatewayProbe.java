/*
 * Classifies a gateway by sending one GET to its /cgi/login?probe endpoint and reading the status
 * code and the WWW-Authenticate header.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import citrix.java.net.URL;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class for fetching gateway's type.
 */
public class GatewayProbe {

    /**
     * Taxonomy for detected gateway type.
     */
    public enum GatewayType {
        UNKNOWN, NOT_CONFIGURED, NSG, NGS
    }

    public static GatewayType probe(String url) throws IOException {
        // The suffix is appended as is, so a url ending in a slash produces a double slash in the
        // path.
        HttpsURLConnection connection = ConnectionFactory.createConnection(URL.createObject(url + "/cgi/login?probe"));
        return detectGatewayType(connection);
    }

    /**
     * A 404 gives NOT_CONFIGURED; a 401 gives NGS when WWW-Authenticate is non-empty and NSG when
     * it is not; any other status is also NSG. Only an unknown host gives UNKNOWN; other
     * IOExceptions propagate, and the connection is disconnected on every path.
     */
    @VisibleForTesting
    static GatewayType detectGatewayType(@NonNull HttpsURLConnection connection) throws IOException {
        GatewayType result;
        citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(connection, "GET");
        try {

            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            int statusCode = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            if (statusCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                result = GatewayType.NOT_CONFIGURED;

            } else if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                String wwwAuthHeaderVal = citrix.javax.net.ssl.HttpsURLConnection.getHeaderField(connection, "WWW-Authenticate");
                result = TextUtils.isEmpty(wwwAuthHeaderVal) ? GatewayType.NSG : GatewayType.NGS;

            } else {
                result = GatewayType.NSG;
            }

        } catch (UnknownHostException e) {
            result = GatewayType.UNKNOWN;

        } finally {
            citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
        }
        return result;
    }
}
