/*
 * A single client builds each service call as a Call and hands it to call. call runs the Call on
 * the caller's thread, or on the cached pool with the result passed to the callback. request
 * performs one HTTP exchange and throws a MAMServicesException for any answer outside 2xx. answer
 * catches that exception and any I/O or JSON failure and wraps it in a MAMServicesResponse, so
 * most methods report failure through the response, not by throwing. enroll fills the shared
 * EnrollmentConfig under its lock. getResourcesDoc keeps the latest resources and recomputes the
 * shared AppState under the appState lock, which syncState also takes.
 */
package com.pelvaro.sdk.mamservices.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the enrolment service at one server, https://&lt;server FQDN&gt;/mam/. Requests
 * carry the auth token as "Authorization: CitrixAuth &lt;token&gt;"; without a token the service
 * answers 401 with its challenge (WWW-Authenticate) and the store to get a token from (JSON body
 * {"storeUrl"}), which becomes a MAMServicesException carrying both. Answers are JSON, the
 * policies XML. With a callback a call runs in the background, answers through the callback and
 * returns null; without one it blocks and returns the answer.
 */
public class MAMServices
{
    private static final Logger logger = Logger.getLogger("MAMServices");

    /**
     * Created by the first getInstance call; every later call gets this same instance, whatever
     * context or FQDN it passes.
     */
    private static MAMServices instance;

    private final String serverFqdn;
    private final String packageName;
    private final EnrollmentConfig enrollmentConfig = new EnrollmentConfig();
    private final AppState appState = new AppState();
    /**
     * A cached pool starts a new thread when none is idle, so concurrent callback calls do not
     * wait behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Set by the latest successful getResourcesDoc and read by updateAppState, both under the
     * appState lock. It stays null until then.
     */
    private ResourcesDoc lastResources;

    private interface Call
    {
        MAMServicesResponse run() throws IOException, JSONException;
    }

    private MAMServices(Context context, String serverFqdn)
    {
        this.serverFqdn = serverFqdn;
        // Read once here and used to find this app's entry in the resources document.
        this.packageName = context.getPackageName();
    }

    public static synchronized MAMServices getInstance(Context context, String serverFqdn)
    {
        if (instance == null)
        {
            instance = new MAMServices(context, serverFqdn);
        }
        return instance;
    }

    public EnrollmentConfig getEnrollmentConfig()
    {
        return enrollmentConfig;
    }

    public AppState getAppState()
    {
        return appState;
    }

    public MAMServicesResponse enroll(Context context, String authToken, String deviceToken, MAMServicesCallback callback)
    {
        return call("enroll", callback, () -> {
            JSONObject request = new JSONObject().put("deviceToken", deviceToken).put("packageName", context.getPackageName());
            JSONObject answer = new JSONObject(request("POST", "devices", authToken, request.toString()));
            // Holding the config's lock sets all fields from one answer as a unit for any other
            // code that locks the config.
            synchronized (enrollmentConfig)
            {
                // optString with a null fallback clears a field whose key is missing from the
                // answer. Client properties are added on top of earlier ones, since putAll does
                // not clear the map.
                enrollmentConfig.setDeviceId(answer.optString("deviceId", null));
                enrollmentConfig.setAppcUrlString(answer.optString("appcUrl", null));
                enrollmentConfig.setAthenaAuthDomain(answer.optString("authDomain", null));
                enrollmentConfig.setCitrixStoreURL(answer.optString("storeUrl", null));
                putAll(answer.optJSONObject("clientProperties"), enrollmentConfig.getClientProperties());
            }
            MAMServicesResponse response = new MAMServicesResponse(null);
            // The response carries the shared config object itself, so a later enroll or
            // onUnenroll changes what it shows.
            response.setEnrollmentConfig(enrollmentConfig);
            return response;
        });
    }

    public MAMServicesResponse getDeviceCheck(String authToken, String deviceId, String userHint, MAMServicesCallback callback)
    {
        return call("getDeviceCheck", callback, () -> {
            MAMServicesResponse response = new MAMServicesResponse(null);
            // The device check is passed back as the raw JSON object, without interpretation.
            response.setDataObject(new JSONObject(request("GET", "devices/" + deviceId, authToken, null)));
            return response;
        });
    }

    public MAMServicesResponse getPoliciesDoc(String authToken, String deviceId, String userHint, MAMServicesCallback callback)
    {
        return call("getPoliciesDoc", callback, () -> {
            Policies policies = new Policies();
            // The body is given to Policies.parse as text.
            policies.parse(request("GET", "devices/" + deviceId + "/policies", authToken, null));
            MAMServicesResponse response = new MAMServicesResponse(null);
            response.setPoliciesDoc(policies);
            return response;
        });
    }

    public MAMServicesResponse getResourcesDoc(String authToken, String deviceId, MAMServicesCallback callback)
    {
        return call("getResourcesDoc", callback, () -> {
            // The body must be a JSON array; each element becomes one Resource.
            JSONArray answer = new JSONArray(request("GET", "devices/" + deviceId + "/resources", authToken, null));
            ResourcesDoc resources = new ResourcesDoc();
            for (int i = 0; i < answer.length(); i++)
            {
                resources.getResources().add(new Resource(answer.getJSONObject(i)));
            }
            synchronized (appState)
            {
                // Storing and recomputing under one lock means syncState never sees the new
                // resources with the old state.
                lastResources = resources;
                updateAppState();
            }
            MAMServicesResponse response = new MAMServicesResponse(null);
            response.setResourcesDoc(resources);
            return response;
        });
    }

    public MAMServicesResponse getAccountsDoc(String authToken, MAMServicesCallback callback)
    {
        return call("getAccountsDoc", callback, () -> {
            JSONObject answer = new JSONObject(request("GET", "account", authToken, null));
            AccountsDoc accounts = new AccountsDoc();
            // The account's properties go into a new AccountsDoc and are not merged into the
            // enrolment config.
            putAll(answer.optJSONObject("clientProperties"), accounts.getClientProperties());
            MAMServicesResponse response = new MAMServicesResponse(null);
            response.setAccountsDoc(accounts);
            return response;
        });
    }

    public MAMServicesResponse unenroll(Context context, String authToken, String deviceId, MAMServicesCallback callback)
    {
        return call("unenroll", callback, () -> {
            // Only the server is told; the local EnrollmentConfig is not cleared here.
            request("DELETE", "devices/" + deviceId, authToken, null);
            return new MAMServicesResponse(null);
        });
    }

    public MAMServicesResponse getSTATicket(String authToken, String deviceId, String userHint, MAMServicesCallback callback)
    {
        return call("getSTATicket", callback, () -> {
            MAMServicesResponse.STATicketDoc ticket = new MAMServicesResponse.STATicketDoc();
            // A missing staTicket key gives a null ticket and no error.
            ticket.staTicket = new JSONObject(request("GET", "devices/" + deviceId + "/staticket", authToken, null)).optString("staTicket", null);
            MAMServicesResponse response = new MAMServicesResponse(null);
            response.setSTATicketDoc(ticket);
            return response;
        });
    }

    /**
     * The service signs the user on to the on-premises gateway (LDAP single sign-on) and hands back
     * the session cookie.
     *
     * @throws MAMServicesException when it could not, with the challenge when a token is needed
     */
    public MAMServicesResponse authenticateToOnPremNetscaler(String authToken, String gatewayUrl, MAMServicesCallback callback) throws MAMServicesException
    {
        MAMServicesResponse response = call("authenticateToOnPremNetscaler", callback, () -> {
            MAMServicesResponse.AAACCookieDoc cookie = new MAMServicesResponse.AAACCookieDoc();
            String request = new JSONObject().put("gatewayUrl", gatewayUrl).toString();
            cookie.aaacCookie = new JSONObject(request("POST", "gateway/signon", authToken, request)).optString("aaacCookie", null);
            MAMServicesResponse answer = new MAMServicesResponse(null);
            answer.setAAACCookieDoc(cookie);
            return answer;
        });
        // Only the blocking form can reach this throw; with a callback, call returns null and the
        // callback receives the response that holds the exception.
        if (response != null && response.getMamServicesException() != null)
        {
            throw response.getMamServicesException();
        }
        return response;
    }

    /**
     * Reads this app's state again from the last resources document: its resource is the one
     * whose MamBundleID is the app's package.
     *
     * @return true when the app's state changed
     */
    public boolean syncState(Context context)
    {
        synchronized (appState)
        {
            return updateAppState();
        }
    }

    private boolean updateAppState()
    {
        if (lastResources == null)
        {
            // With no resources document yet, the app state stays as it was and no change is
            // reported.
            return false;
        }
        String resourceId = null;
        // The loop does not stop at a match, so when several resources name this package, the last
        // one's MamAppID wins.
        for (Resource resource : lastResources.getResources())
        {
            if (packageName.equals(resource.properties.get("MamBundleID")))
            {
                resourceId = resource.properties.get("MamAppID");
            }
        }
        AppState.ApplicationState state = resourceId != null ? AppState.ApplicationState.ENABLED : AppState.ApplicationState.NOT_FOUND;
        // Change is judged on both the state and the id, with null handled. For example, ENABLED
        // with id A followed by no matching resource gives NOT_FOUND and null, so the result is
        // true.
        boolean changed = state != appState.getApplicationState()
                || (resourceId == null ? appState.getAppResourceId() != null : !resourceId.equals(appState.getAppResourceId()));
        appState.setApplicationState(state);
        appState.setAppResourceId(resourceId);
        return changed;
    }

    private MAMServicesResponse call(String name, MAMServicesCallback callback, Call call)
    {
        if (callback == null)
        {
            // Without a callback, the call blocks the calling thread until the answer or failure
            // arrives.
            return answer(name, call);
        }
        // Failures are wrapped by answer as well, so the callback is reached in the failure cases
        // answer catches too.
        executor.execute(() -> callback.onComplete(answer(name, call)));
        return null;
    }

    private static MAMServicesResponse answer(String name, Call call)
    {
        try
        {
            return call.run();
        }
        catch (MAMServicesException e)
        {
            // Service refusals are logged as warnings without a stack trace; I/O and JSON failures
            // below are logged as errors with one.
            logger.warning(name + ": " + e.getMessage());
            return new MAMServicesResponse(e);
        }
        catch (IOException | JSONException e)
        {
            logger.error(name + ": failed", e);
            return new MAMServicesResponse(e);
        }
    }

    /**
     * @return the body of a 2xx answer
     * @throws MAMServicesException for any other answer
     */
    private String request(String method, String path, String authToken, String body) throws IOException, JSONException
    {
        URL url = citrix.java.net.URL.createObject("https://" + serverFqdn + "/mam/" + path);
        HttpURLConnection connection = (HttpURLConnection) citrix.java.net.URL.openConnection(url);
        try
        {
            citrix.java.net.HttpURLConnection.setRequestMethod(connection, method);
            // With a null token no Authorization header is sent.
            if (authToken != null)
            {
                citrix.java.net.HttpURLConnection.setRequestProperty(connection, "Authorization", "CitrixAuth " + authToken);
            }
            // Only calls with a body send content: it is labelled JSON and written as UTF-8.
            if (body != null)
            {
                citrix.java.net.HttpURLConnection.setRequestProperty(connection, "Content-Type", "application/json");
                citrix.java.net.HttpURLConnection.setDoOutput(connection, true);
                try (OutputStream out = citrix.java.net.HttpURLConnection.getOutputStream(connection))
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = citrix.java.net.HttpURLConnection.getResponseCode(connection);
            // Every code from 200 to 299 counts as success, e.g. a 204 with no content yields "".
            if (code / 100 == 2)
            {
                return read(citrix.java.net.HttpURLConnection.getInputStream(connection));
            }
            // The error body is read before the challenge check because the 401 branch parses it
            // for storeUrl.
            String error = read(citrix.java.net.HttpURLConnection.getErrorStream(connection));
            String challenge = citrix.java.net.HttpURLConnection.getHeaderField(connection, "WWW-Authenticate");
            // A 401 without a WWW-Authenticate header falls through to the generic exception with
            // the code and body.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && challenge != null)
            {
                String storeUrl = new JSONObject(error).optString("storeUrl", null);
                throw new MAMServicesException(challenge, storeUrl == null ? null : citrix.java.net.URL.createObject(storeUrl), citrix.java.net.URL.toString(url));
            }
            throw new MAMServicesException(method + " /mam/" + path + ": HTTP " + code + " " + error);
        }
        finally
        {
            // Disconnect runs in finally, so it happens on success, on the thrown exceptions and
            // on I/O failure alike.
            citrix.java.net.HttpURLConnection.disconnect(connection);
        }
    }

    private static String read(InputStream stream) throws IOException
    {
        if (stream == null)
        {
            // A missing stream, for example an error answer with no body, reads as "".
            return "";
        }
        try (InputStream in = stream)
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            // Reads 8 KB blocks until read returns -1.
            for (int count = in.read(block); count != -1; count = in.read(block))
            {
                buffer.write(block, 0, count);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two blocks still decodes correctly.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void putAll(JSONObject values, Map<String, String> target)
    {
        // A missing JSON object (null) adds nothing.
        if (values != null)
        {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                // optString turns non-string values into text, e.g. a number 5 becomes "5", and
                // replaces any value already stored under the same key.
                target.put(key, values.optString(key));
            }
        }
    }
}
