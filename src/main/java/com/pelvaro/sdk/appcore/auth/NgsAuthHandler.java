/*
 * Authenticates against a gateway variant that carries credentials in request headers instead of a
 * form body, mapping status codes and headers to AuthResult2. prepare makes no request and only
 * sets the session token. login can end in a redirect decoded like the form-based handler's, or in
 * a 401 challenge whose locations value is saved on the session as a redirect URL. fetchConfig
 * delegates to ConfigParser.fetch, while setClient sends the session's cookies to
 * /cgi/setclient?cvpn.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import citrix.java.net.URL;

import com.pelvaro.sdk.appcore.model.AuthConfig;
import com.pelvaro.sdk.appcore.model.AuthResult2;
import com.pelvaro.sdk.appcore.model.VpnConfig;
import com.pelvaro.sdk.appcore.session.AuthSession;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class NgsAuthHandler implements AuthHandler {
    private static final Logger LOG = Logger.getLogger( "NgsAuthHttpHandler" );

    private final String baseUrl;
    /**
     * Optional; sent as a domain request header only when non-empty.
     */
    private final String domain;
    /**
     * Optional credential put in the Authorization header only when non-empty.
     */
    private final String token;

    public NgsAuthHandler(AuthConfig config) {
        baseUrl = config.getBaseUrl();
        domain = config.getDomain();
        token = config.getToken();
    }

    /**
     * Same decision rules as the form-based handler's login redirect, except that the accepted
     * setclient target ends in cvpn; Location is lower-cased with Locale.ENGLISH before the exact
     * comparisons.
     */
    private AuthResult2 handleLoginRedirect(URLConnection connection, AuthSession session) {
        String locationHeader = citrix.java.net.URLConnection.getHeaderField(connection, "Location");
        if (TextUtils.isEmpty(locationHeader)) {
            return AuthResult2.ERROR_GENERIC;
        }
        session.storeCookies(citrix.java.net.URLConnection.getHeaderFields(connection).get("Set-Cookie"));
        locationHeader = locationHeader.toLowerCase(Locale.ENGLISH);
        if (locationHeader.equals("/cgi/setclient?cvpn") || locationHeader.equals("/vpns/choices.html")) {
            String cookie = session.getCookie("NSC_AAAC");
            if (TextUtils.isEmpty(cookie)) {
                LOG.critical("no cookie included in login response!");
                return AuthResult2.ERROR_RESPONSE_MISSING_SESSION_COOKIE;
            }
            return AuthResult2.SUCCESS;
        } else if (locationHeader.equals("/vpns/postepa.html")) {
            return AuthResult2.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED;
        } else if (TextUtils.isEmpty(session.getCookie("NSC_VPNERR"))) {
            return AuthResult2.ERROR_GENERIC;
        } else {
            LOG.error("login failed with invalid credentials");
            return AuthResult2.ERROR_INVALID_CREDENTIALS;
        }
    }

    /**
     * Takes the first double-quoted value after locations= in WWW-Authenticate. For the header X
     * locations="ab", index is 2, start is the quote at 12, end is 15, and substring(13, 15) is
     * ab. A missing piece or empty quotes (end - start == 1) gives ERROR_GENERIC; otherwise the
     * full header and the URL are stored, and a value that is not a valid URL throws
     * MalformedURLException.
     */
    private AuthResult2 handleAuthChallenge(URLConnection connection, AuthSession session) throws MalformedURLException {
        String wwwAuthHeader = citrix.java.net.URLConnection.getHeaderField(connection, "WWW-Authenticate");
        if (TextUtils.isEmpty(wwwAuthHeader)) {
            return AuthResult2.ERROR_GENERIC;
        }
        int index = wwwAuthHeader.indexOf("locations=");
        if (index < 0) {
            return AuthResult2.ERROR_GENERIC;
        }
        int start = wwwAuthHeader.indexOf('\"', index);
        if (start < 0) {
            return AuthResult2.ERROR_GENERIC;
        }
        int end = wwwAuthHeader.indexOf('\"', start + 1);
        if (end < 0 || end - start == 1) {
            return AuthResult2.ERROR_GENERIC;
        }
        String location = wwwAuthHeader.substring(start + 1, end);
        session.setAuthHeader(wwwAuthHeader);
        session.setRedirectUrl(URL.createObject(location));
        return AuthResult2.ERROR_AUTHORIZATION_REQUIRED;
    }

    /**
     * Makes no network request: the token is set to the string true and the step always succeeds.
     */
    @Override
    public AuthResult2 prepare(AuthSession session) throws IOException {
        session.setToken("true");
        return AuthResult2.SUCCESS;
    }

    @VisibleForTesting
    HttpsURLConnection openConnection(String urlLocation) throws IOException {
        return ConnectionFactory.createConnection(URL.createObject(urlLocation));
    }

    /**
     * Sends a POST with no body, so no output stream is opened and headers can be set right up to
     * connect. Unlike the form-based login, a 401 is routed to handleAuthChallenge. The connection
     * is disconnected in finally, including when connect or getResponseCode throws.
     */
    @Override
    public AuthResult2 login(AuthSession session) throws IOException {
        final String url = baseUrl + "/cgi/login";
        HttpsURLConnection connection = openConnection(url);
        citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(connection, "POST");
        if (!TextUtils.isEmpty(token)) {
            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "Authorization", "CitrixAuth " + token);
        }
        if (!TextUtils.isEmpty(domain)) {
            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "X-Citrix-Athena-Auth-Domain", domain);
        }

        try {
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            int responseCode = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            switch (responseCode) {
                case HttpsURLConnection.HTTP_MOVED_TEMP:
                    return handleLoginRedirect(connection, session);
                case HttpsURLConnection.HTTP_FORBIDDEN:
                    return AuthResult2.ERROR_ACCESS_DENIED;
                case HttpsURLConnection.HTTP_UNAUTHORIZED:
                    return handleAuthChallenge(connection, session);
                default:
                    return AuthResult2.ERROR_GENERIC;
            }
        } finally {
            citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
        }
    }

    /**
     * ConfigParser.fetch receives only the base URL, so no session cookies are passed to it here;
     * on a null result the session keeps its previous config.
     */
    @Override
    public AuthResult2 fetchConfig(AuthSession session) throws IOException {
        VpnConfig config = ConfigParser.fetch(baseUrl);
        if (config == null) {
            return AuthResult2.ERROR_GATEWAY_UNREACHABLE;
        }
        session.setVpnConfig(config);
        return AuthResult2.SUCCESS;
    }

    /**
     * Same status mapping as the form-based handler's setClient: a 302 is success and a plain 200
     * means the session limit was reached.
     */
    @Override
    public AuthResult2 setClient(AuthSession session) throws IOException {
        final String url = baseUrl + "/cgi/setclient?cvpn";
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(url);
            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "Cookie", session.getCookies());
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            int resultCode = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            switch (resultCode) {
                case HttpsURLConnection.HTTP_OK:
                    return AuthResult2.ERROR_SESSION_LIMIT_REACHED;
                case HttpsURLConnection.HTTP_MOVED_TEMP:
                    return AuthResult2.SUCCESS;
                case HttpsURLConnection.HTTP_FORBIDDEN:
                    return AuthResult2.ERROR_ACCESS_DENIED;
                case 480:  // license limit exceeded
                    return AuthResult2.ERROR_LICENSE_EXCEEDED;
                default:
                    return AuthResult2.ERROR_GENERIC;
            }
        } finally {
            if (connection != null) {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
            }
        }
    }
}
