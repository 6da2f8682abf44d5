/*
 * Talks to the flag service over HTTP on behalf of one user. fetchFlags GETs the user's evaluated
 * flags from a URL that carries the user's JSON in Base64. postEvents POSTs a JSON array of
 * feature events for the flags the SDK knows about. Both requests take scheme and authority from
 * the service base, send the same headers with a 10-second read timeout, and turn IO, JSON and
 * non-success responses into FeatureFlagException. Each connection is disconnected in a finally
 * block whether the call succeeds or not.
 */
package com.pelvaro.sdk.featureflag.impl;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import citrix.java.net.URL;

import com.pelvaro.sdk.featureflag.model.FeatureFlagConstants;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDHttpClient {
    private static final Logger logger = Logger.getLogger("LDHttpClient");
    /**
     * Setting (system property) that points the calls at another flag service, such as a local
     * one: its base URL, e.g. http://127.0.0.1:8080.
     */
    public static final String SERVICE_URL_PROPERTY = "launchdarkly.service.url";
    private final Uri service = Uri.parse(System.getProperty(SERVICE_URL_PROPERTY, "https://app.launchdarkly.com"));
    private String scheme = service.getScheme();
    private String host = service.getEncodedAuthority();
    private final LDUser user;

    /** Constructor **/
    public LDHttpClient(@NonNull LDUser user) {
        this.user = user;
    }

    @VisibleForTesting
    static String readStream(InputStream stream) {
        StringBuilder builder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            logger.error("Failed to get feature flags.", e);
            return null;
        }

        logger.error(builder.toString());
        return builder.toString();
    }

    @VisibleForTesting
    /*package */
    static String encodeBase64(byte[] bytes) {
        // Uses the URL-safe alphabet (- and _ instead of + and /), with no line breaks and no
        // trailing =, so the result fits in one path segment. For example, 4 input bytes give 6
        // characters instead of 8.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Returns null when the body is not a JSON object. Each top-level key goes through optBoolean,
     * so values other than booleans or the strings "true"/"false" read as false.
     */
    private Map<String, Boolean> parseFlags(@NonNull String responseString) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(responseString);
        } catch (JSONException e) {
            logger.error("Failed to parse fetch response: " + responseString);
            return null;
        }

        Map<String, Boolean> flags = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Boolean value = jsonObject.optBoolean(key);

            flags.put(key, value);
        }

        return flags;
    }

    private String getApiKey() {
        return "api_key mob-<LAUNCHDARKLY_MOBILE_KEY>";
    }

    /**
     * Parses the user's hand-built JSON back into a JSONObject so the same user can be nested in
     * each event. Only flags listed in FeatureFlagConstants become events, and all share one
     * creation time; if none match, the body is "[]".
     */
    private byte[] buildEventPayload(Map<String, Boolean> flags) throws JSONException {
        JSONArray eventJsonArray = new JSONArray();
        JSONObject userJsonObject = new JSONObject(user.toString());

        long currentMillis = System.currentTimeMillis();
        Set<String> flagSet = FeatureFlagConstants.getFeatureFlagsSet();

        for (Map.Entry<String, Boolean> entry : flags.entrySet()) {
            if (flagSet.contains(entry.getKey())) {
                JSONObject eventJsonObject = new JSONObject();
                eventJsonObject.put("kind", "feature");
                eventJsonObject.put("user", userJsonObject);
                eventJsonObject.put("key", entry.getKey());
                eventJsonObject.put("value", entry.getValue());
                eventJsonObject.put("creationDate", currentMillis);

                eventJsonArray.put(eventJsonObject);
            }
        }

        String eventJsonStr = eventJsonArray.toString();
        // On Android the default charset is UTF-8.
        return eventJsonStr.getBytes();
    }

    private String buildEventsUrl() {
        Uri.Builder builder = new Uri.Builder();
        // Only the scheme and authority come from the base; the path is fixed.
        builder.scheme(scheme).encodedAuthority(host).path("mobile/events/bulk");

        return builder.toString();
    }

    private String buildEvalUrl() {
        // The user JSON is rebuilt on each call, so its device and app attributes reflect the
        // moment the URL is built.
        String base64UserString = encodeBase64(user.toString().getBytes());

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme).encodedAuthority(host)
                .path(String.format("msdk/eval/users/%s", base64UserString));

        return builder.toString();
    }

    /** Get the latest feature flags from the server **/
    public Map<String, Boolean> fetchFlags() throws FeatureFlagException {
        // Throws if the status is not 200, carrying the error body (or "" when there is none), and
        // throws if the body can't be read. A body that is not a JSON object returns null rather
        // than throwing.
        HttpURLConnection urlConnection = null;
        String urlString = buildEvalUrl();
        try {
            urlConnection = (HttpURLConnection) URL.openConnection(URL.createObject(urlString));
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Accept", "*/*");
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Authorization", getApiKey());
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Content-Type", "application/json");
            citrix.java.net.HttpURLConnection.setRequestMethod(urlConnection, "GET");
            // Only the read timeout is set here; the connect timeout is left as the connection has
            // it.
            citrix.java.net.HttpURLConnection.setReadTimeout(urlConnection, 10000);

            int responseCode = citrix.java.net.HttpURLConnection.getResponseCode(urlConnection);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                InputStream errorStream = citrix.java.net.HttpURLConnection.getErrorStream(urlConnection);
                String responseString = errorStream != null ? readStream(errorStream) : "";
                logger.error("Failed to fetch feature flags: " + responseString);
                throw new FeatureFlagException(responseString);
            }

            String responseString = readStream(citrix.java.net.HttpURLConnection.getInputStream(urlConnection));
            if (responseString == null) {
                throw new FeatureFlagException("Failed to read feature flags response.");
            }
            return parseFlags(responseString);
        } catch (IOException e) {
            throw new FeatureFlagException(e);
        } finally {
            if (urlConnection != null) {
                citrix.java.net.HttpURLConnection.disconnect(urlConnection);
            }
        }
    }

    public void postEvents(@NonNull Map<String, Boolean> flags) throws FeatureFlagException {
        // Success is 200, 201 or 202; any other status throws with a message such as "HTTP
        // Response Code=500". The body is written and its stream closed before the status is
        // requested.
        HttpURLConnection urlConnection = null;
        String urlString = buildEventsUrl();
        try {
            urlConnection = (HttpURLConnection) URL.openConnection(URL.createObject(urlString));
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Accept", "*/*");
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Authorization", getApiKey());
            citrix.java.net.HttpURLConnection.setRequestProperty(urlConnection, "Content-Type", "application/json");
            citrix.java.net.HttpURLConnection.setRequestMethod(urlConnection, "POST");
            citrix.java.net.HttpURLConnection.setReadTimeout(urlConnection, 10000);
            citrix.java.net.HttpURLConnection.setDoOutput(urlConnection, true);

            OutputStream os = citrix.java.net.HttpURLConnection.getOutputStream(urlConnection);
            os.write(buildEventPayload(flags));
            os.close();

            int responseCode = citrix.java.net.HttpURLConnection.getResponseCode(urlConnection);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                    return;
                default:
                    String message = String.format("HTTP Response Code=%s", responseCode);
                    throw new FeatureFlagException(message);
            }
        } catch (IOException | JSONException e) {
            throw new FeatureFlagException(e);
        } finally {
            if (urlConnection != null) {
                citrix.java.net.HttpURLConnection.disconnect(urlConnection);
            }
        }
    }
}
