/*
 * Authenticates a session against a gateway over HTTPS and loads its VPN configuration, turning
 * each HTTP status into an AuthResult2. Each of prepare, login, fetchConfig and setClient opens
 * one connection to a path under the configured base URL, checks the status code and disconnects
 * in a finally block. The shared AuthSession carries state between calls. prepare and
 * handleLoginRedirect store response cookies in it, and fetchConfig and setClient send those
 * cookies back. prepare, handleSessionRedirect and parseConfig also record the token, login flag
 * and VPN config there.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import citrix.java.net.URL;

import com.pelvaro.sdk.appcore.model.AuthConfig;
import com.pelvaro.sdk.appcore.model.AuthResult2;
import com.pelvaro.sdk.appcore.model.VpnConfig;
import com.pelvaro.sdk.appcore.session.AuthSession;
import com.pelvaro.sdk.appcore.session.UserAgent;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class AuthHttpHandler implements AuthHandler {
    private static final Logger LOG = Logger.getLogger( "AuthHttpHandler" );

    /**
     * Prefix for every request path. parseConfig also parses it as a URI to pick the VPN port.
     */
    private final String baseUrl;
    /**
     * Used only by login, as the value of a Bearer Authorization header.
     */
    private final String token;

    public AuthHttpHandler(AuthConfig config) {
        baseUrl = config.getBaseUrl();
        token = config.getToken();
    }

    /**
     * Buffers the whole body in memory, 8192 bytes at a time, until read returns -1, then parses
     * it. The try-with-resources block closes the stream even if parsing throws.
     */
    private AuthResult2 readResponse(URLConnection connection, AuthSession session) throws IOException {
        try (InputStream stream = citrix.java.net.URLConnection.getInputStream(connection)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            for (int read = stream.read(block); read != -1; read = stream.read(block)) {
                buffer.write(block, 0, read);
            }
            byte[] configData = buffer.toByteArray();
            return parseConfig(configData, session);
        }
    }

    /**
     * Builds a form-encoded body of the shape login=...&passwd=... with fixed values. Every Java
     * platform must support UTF-8, so the catch is not expected to run.
     */
    private static String buildLoginBody() {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("login=").append(URLEncoder.encode("dummy", "UTF-8"));
            builder.append("&passwd=").append(URLEncoder.encode("dummy", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.critical("unsupported encoding type: UTF-8");
        }
        return builder.toString();
    }

    private AuthResult2 handleLoginRedirect(URLConnection connection, AuthSession session) {
        // The redirect target decides the outcome. A 302 with no Location is treated as a generic
        // error.
        String locationHeader = citrix.java.net.URLConnection.getHeaderField(connection, "Location");
        if (TextUtils.isEmpty(locationHeader)) {
            return AuthResult2.ERROR_GENERIC;
        }
        // Cookies from this response are stored before the checks below, so the NSC_AAAC and
        // NSC_VPNERR lookups see them.
        session.storeCookies(citrix.java.net.URLConnection.getHeaderFields(connection).get("Set-Cookie"));
        // Locale.ENGLISH keeps the lowercasing independent of the device locale. For example,
        // "/VPNS/Choices.html" becomes "/vpns/choices.html" and matches.
        locationHeader = locationHeader.toLowerCase(Locale.ENGLISH);
        if (locationHeader.equals("/cgi/setclient?andr") || locationHeader.equals("/vpns/choices.html")) {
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
     * Unlike the login redirect, the Location here is compared case-sensitively. prepare has
     * already stored this response's cookies when this runs, so an NSC_AAAC cookie from the same
     * response counts.
     */
    private AuthResult2 handleSessionRedirect(URLConnection connection, AuthSession session) {
        String locationHeader = citrix.java.net.URLConnection.getHeaderField(connection, "Location");
        if (TextUtils.isEmpty(locationHeader)) {
            return AuthResult2.ERROR_GENERIC;
        }
        if (locationHeader.equals("/epa/epa.html")) {
            return AuthResult2.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED;
        } else if (TextUtils.isEmpty(session.getCookie("NSC_AAAC"))) {
            return AuthResult2.ERROR_AUTH_METHOD_NOT_SUPPORTED;
        }
        LOG.debug1("Session cookie obtained, skipping explicit login call");
        // With a session cookie already present, the session is marked as logged in, and no login
        // POST is made here.
        session.setLoggedIn(true);
        return AuthResult2.SUCCESS;
    }

    @Override
    public AuthResult2 prepare(AuthSession session) throws IOException {
        // Issues a plain request to the login path. Cookies are stored before the status switch so
        // that the 302 branch can inspect them.
        final String url = baseUrl + "/cgi/login";
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(url);
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);

            int responseCode = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            session.storeCookies(citrix.javax.net.ssl.HttpsURLConnection.getHeaderFields(connection).get("Set-Cookie"));
            switch (responseCode) {
                case HttpsURLConnection.HTTP_OK:
                    // The token header is set after reset, so the value read from this response is
                    // what the session keeps.
                    session.reset();
                    session.setToken(citrix.javax.net.ssl.HttpsURLConnection.getHeaderField(connection, "NSG_OAuthToken"));
                    return AuthResult2.SUCCESS;
                case HttpsURLConnection.HTTP_FORBIDDEN:
                    return AuthResult2.ERROR_ACCESS_DENIED;
                case HttpsURLConnection.HTTP_MOVED_TEMP:
                    return handleSessionRedirect(connection, session);
                default:
                    return AuthResult2.ERROR_GENERIC;
            }
        } finally {
            if (connection != null) {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
            }
        }
    }

    @VisibleForTesting
    AuthResult2 parseConfig(byte[] configData, AuthSession session) {
        ConfigParser parser = new ConfigParser(configData);
        if (TextUtils.isEmpty(baseUrl) || !parser.matchesBaseUrl(baseUrl)) {
            return AuthResult2.ERROR_GATEWAY_UNREACHABLE;
        }
        VpnConfig config = parser.parseVpnConfig();
        if (config == null) {
            return AuthResult2.ERROR_BAD_VPN_CONFIG;
        }
        URI baseUrlUri = URI.create(baseUrl);
        // getPort returns -1 when the URL names no port, so a base URL with ":8443" gives 8443 and
        // one without a port gives 443.
        config.setPort(baseUrlUri.getPort() == -1 ? 443 : baseUrlUri.getPort());
        config.setUserAgent(UserAgent.get());
        session.setVpnConfig(config);
        return AuthResult2.SUCCESS;
    }

    @VisibleForTesting
    HttpsURLConnection openConnection(String urlLocation) throws IOException {
        return ConnectionFactory.createConnection(URL.createObject(urlLocation));
    }

    @Override
    public AuthResult2 login(AuthSession session) throws IOException {
        final String url = baseUrl + "/cgi/login";
        // The connection is opened before the credential checks. Those checks sit outside the
        // try/finally, so each early return disconnects on its own.
        HttpsURLConnection connection = openConnection(url);
        citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(connection, "POST");
        citrix.javax.net.ssl.HttpsURLConnection.setDoInput(connection, true);
        citrix.javax.net.ssl.HttpsURLConnection.setDoOutput(connection, true);

        // Only the auth method value -1 proceeds. Any other value is reported as missing
        // credentials.
        if (session.getAuthMethod() != -1) {
            citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
            return AuthResult2.ERROR_MISSING_CREDENTIALS;
        }
        if (session.usesBearerToken()) {
            if (TextUtils.isEmpty(token)) {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
                return AuthResult2.ERROR_MISSING_CREDENTIALS;
            }
            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "Authorization", "Bearer " + token);
        }

        // The body is written and flushed before getResponseCode, which completes the request and
        // waits for the status.
        try (OutputStream out = citrix.javax.net.ssl.HttpsURLConnection.getOutputStream(connection)) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            String postData = buildLoginBody();
            writer.write(postData);
            writer.flush();
            writer.close();

            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            int responseCode = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            // Success comes only through a 302 whose Location names an expected page. A 200 falls
            // to the default branch and becomes a generic error.
            switch (responseCode) {
                case HttpsURLConnection.HTTP_FORBIDDEN:
                    return AuthResult2.ERROR_ACCESS_DENIED;
                case HttpsURLConnection.HTTP_MOVED_TEMP:
                    return handleLoginRedirect(connection, session);
                default:
                    return AuthResult2.ERROR_GENERIC;
            }
        } finally {
            citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
        }
    }

    @Override
    public AuthResult2 fetchConfig(AuthSession session) throws IOException {
        // Sends the session's stored cookies. Only a 200 body is read and parsed into the VPN
        // config.
        final String url = baseUrl + "/cfg";
        HttpsURLConnection connection = null;
        try {

            connection = openConnection(url);
            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "Cookie", session.getCookies());
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);

            int responseCode = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            switch (responseCode) {
                case HttpsURLConnection.HTTP_OK:
                    return readResponse(connection, session);
                case HttpsURLConnection.HTTP_FORBIDDEN:
                    return AuthResult2.ERROR_ACCESS_DENIED;
                default:
                    return AuthResult2.ERROR_GENERIC;
            }
        } finally {
            if (connection != null) {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
            }
        }
    }

    @Override
    public AuthResult2 setClient(AuthSession session) throws IOException {
        // Sends the stored cookies to the client-setup path that handleLoginRedirect also
        // recognises as a success target.
        final String url = baseUrl + "/cgi/setclient?andr";
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(url);
            citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(connection, "Cookie", session.getCookies());
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            int resultCode = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection);
            switch (resultCode) {
                // Here a 302 means success and a 200 means the session limit was reached. Status
                // 480 is a non-standard code mapped to the license error.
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
