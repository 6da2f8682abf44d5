// Stand-in for the LaunchDarkly feature-flag service (app.launchdarkly.com), which can't be had
// here: a small HTTP server on 127.0.0.1. GET /msdk/eval/users/<base64url user JSON> answers a
// JSON object of flag values evaluated for that user (a flag's value for a user it targets by an
// attribute, else the flag's fallthrough value); POST /mobile/events/bulk records the posted
// events. Both need an "Authorization: api_key ..." header. The code is pointed at it by the
// system property launchdarkly.service.url (see LaunchDarklyProvider and LDHttpClient).
package standin.launchdarkly;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps flags, posted events and evaluated users in memory. Callers set flags with setFlag and
 * addTarget, after start and before the code under test asks for them. The GET handler records
 * each user it decodes and answers every stored flag that has a non-null value. Flags added after
 * a request only show up on the next one.
 */
public class FlagServer {
    public static final String SERVICE_URL_PROPERTY = "launchdarkly.service.url";
    private static final String EVAL_PATH = "/msdk/eval/users/";
    private static final String EVENTS_PATH = "/mobile/events/bulk";

    private static class Flag {
        Object fallthrough;
        final List<Object[]> targets = new ArrayList<>();
    }

    private final Map<String, Flag> mFlags = new LinkedHashMap<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<JSONObject> mEvaluatedUsers = new ArrayList<>();
    private HttpServer mServer;

    /** Starts listening on a free port of 127.0.0.1. */
    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The base URL to put in the launchdarkly.service.url setting. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Sets the value a flag has for users that no target of it matches (String or Boolean). */
    public synchronized void setFlag(String key, Object fallthroughValue) {
        flag(key).fallthrough = fallthroughValue;
    }

    /**
     * Gives the flag value to users whose attribute (key, another top-level attribute or a custom
     * one) equals attributeValue.
     */
    public synchronized void addTarget(String key, String attribute, String attributeValue, Object value) {
        flag(key).targets.add(new Object[]{attribute, attributeValue, value});
    }

    public synchronized List<JSONObject> getPostedEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized List<JSONObject> getEvaluatedUsers() {
        return new ArrayList<>(mEvaluatedUsers);
    }

    private Flag flag(String key) {
        Flag flag = mFlags.get(key);
        if (flag == null) {
            flag = new Flag();
            mFlags.put(key, flag);
        }
        return flag;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            // Any non-empty text after "api_key " is accepted. The key is never checked, whereas
            // the real service answers 401 for a key it does not know.
            if (authorization == null || !authorization.startsWith("api_key ") || authorization.length() <= 8) {
                respond(exchange, 401, error("unauthorized", "Missing or malformed api key"));
            } else if ("GET".equals(method) && path.startsWith(EVAL_PATH)) {
                JSONObject user;
                try {
                    String encoded = path.substring(EVAL_PATH.length());
                    user = new JSONObject(new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException | JSONException e) {
                    respond(exchange, 400, error("invalid_request", "The user is not base64url JSON"));
                    return;
                }
                if (user.optString("key").isEmpty()) {
                    respond(exchange, 400, error("invalid_request", "The user has no key"));
                    return;
                }
                respond(exchange, 200, evaluate(user).toString());
            } else if ("POST".equals(method) && path.equals(EVENTS_PATH)) {
                JSONArray events;
                try {
                    events = new JSONArray(readBody(exchange.getRequestBody()));
                } catch (JSONException e) {
                    respond(exchange, 400, error("invalid_request", "The body is not a JSON array"));
                    return;
                }
                synchronized (this) {
                    for (int i = 0; i < events.length(); i++) {
                        mEvents.add(events.getJSONObject(i));
                    }
                }
                respond(exchange, 202, "");
            } else {
                respond(exchange, 404, error("not_found", "Unknown resource"));
            }
        } catch (JSONException e) {
            respond(exchange, 400, error("invalid_request", e.getMessage()));
        }
    }

    private synchronized JSONObject evaluate(JSONObject user) throws JSONException {
        mEvaluatedUsers.add(user);
        JSONObject custom = user.optJSONObject("custom");
        JSONObject values = new JSONObject();
        for (Map.Entry<String, Flag> entry : mFlags.entrySet()) {
            Object value = entry.getValue().fallthrough;
            for (Object[] target : entry.getValue().targets) {
                String attribute = (String) target[0];
                Object userValue = user.has(attribute) ? user.opt(attribute) : (custom != null ? custom.opt(attribute) : null);
                // Only equality with the attribute's string form is tested, and the first matching
                // target wins. The real service also evaluates rules with other operators and
                // percentage rollouts, which this stub does not.
                if (userValue != null && String.valueOf(userValue).equals(target[1])) {
                    value = target[2];
                    break;
                }
            }
            if (value != null) {
                values.put(entry.getKey(), value);
            }
        }
        return values;
    }

    private static String error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }
}
