/*
 * A background check that sends a HEAD request for a URL through the tunnelled connection and
 * reports whether the host counts as unreachable. execute takes the URL and a listener as its two
 * parameters, and doInBackground stores the listener. onPostExecute hands that listener the result
 * with the current request id. The task is also a TabsCache id listener, so the id can change
 * while the request runs, and it unregisters by the latest id once done.
 */
package com.pelvaro.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.mvpn.TunnelledUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class UrlValidationTask extends AsyncTask<Object, Void, Boolean> implements TabsCache.WebViewIdUpdateListener {
    private static final String HEAD = "HEAD";
    private static final String LOCATION = "Location";
    /**
     * Compared case-insensitively with the Location header of a 302 when the feature flag is on.
     */
    private static final String NGS_ERROR_REDIRECT_ADDRESS = "https://static.service.example/service-error.html?error=2";
    private final String TAG = UrlValidationTask.class.getName();
    private Context mContext;
    /**
     * Updated by onWebViewIdUpdated, so the id that is reported and unregistered is the newest
     * one.
     */
    private int mRequestId;
    private UrlValidationListener mValidationListener;

    public interface UrlValidationListener {
        void onValidationCompleted(boolean result, int requestId);
    }

    public UrlValidationTask(Context context, int requestId) {
        this.mContext = context;
        this.mRequestId = requestId;
    }

    @Override
    public void onWebViewIdUpdated(int requestId) {
        this.mRequestId = requestId;
    }

    // Sends a HEAD request; gateway errors, the gateway's error redirect or an
    // unresolvable/invalid URL make the result true.
    @Override
    protected Boolean doInBackground(Object... params) {
        boolean isUnreachable = false;
        // Both parameters are cast outside the try, so wrong types fail the task instead of
        // producing a result.
        String url = (String) params[0];
        this.mValidationListener = (UrlValidationListener) params[1];
        // An empty URL or a missing listener skips the request and yields false.
        if (!TextUtils.isEmpty(url) && this.mValidationListener != null) {
            HttpURLConnection connection = null;
            try {
                URL targetUrl = citrix.java.net.URL.createObject(url);
                URLConnection urlConnection = new TunnelledUrlConnection(this.mContext, targetUrl).openConnection();
                if (urlConnection instanceof HttpURLConnection) {
                    connection = (HttpURLConnection) urlConnection;
                } else {
                    Log.e(this.TAG, "UrlConnection not an instance of HttpUrlConnection");
                }
                citrix.java.net.HttpURLConnection.setRequestMethod(connection, HEAD);
                citrix.java.net.HttpURLConnection.setRequestProperty(connection, "User-Agent", Util.getUserAgentString(true));
                // An empty Accept-Encoding asks for an unencoded response.
                citrix.java.net.HttpURLConnection.setRequestProperty(connection, "Accept-Encoding", "");
                int responseCode = citrix.java.net.HttpURLConnection.getResponseCode(connection);
                Log.d(this.TAG, Integer.toString(responseCode));
                // Only 502 and 504 count as unreachable here; e.g. 200, 404 or 503 give false.
                isUnreachable = responseCode == 502 || responseCode == 504;
                // With the flag on, a 302 gives true only when Location equals the error redirect;
                // a missing header throws, the general catch takes it, and the result stays false.
                if (FeatureFlags.isNgsHostUnreachableEnabled() && responseCode == 302) {
                    isUnreachable = citrix.java.net.HttpURLConnection.getHeaderField(connection, LOCATION).equalsIgnoreCase(NGS_ERROR_REDIRECT_ADDRESS);
                }
            } catch (UnknownHostException | MalformedURLException | IllegalArgumentException e) {
                Log.d(this.TAG, e.getLocalizedMessage());
                isUnreachable = true;
            } catch (IOException e) {
                Log.d(this.TAG, "" + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.d(this.TAG, "" + e.getLocalizedMessage());
            } finally {
                // Releases the connection whenever one was obtained, on success or failure.
                if (connection != null) {
                    citrix.java.net.HttpURLConnection.disconnect(connection);
                }
            }
        }
        return isUnreachable;
    }

    @Override
    protected void onPostExecute(Boolean isValidUrl) {
        super.onPostExecute(isValidUrl);
        UrlValidationListener urlValidationListener = this.mValidationListener;
        if (urlValidationListener != null) {
            // Sends the id as it is now, which may differ from the one given to the constructor.
            urlValidationListener.onValidationCompleted(isValidUrl, this.mRequestId);
        }
        // Unregisters under the latest id only after the listener has been notified.
        TabsCache.instance().removeOnIdUpdateListener(this.mRequestId);
    }
}
