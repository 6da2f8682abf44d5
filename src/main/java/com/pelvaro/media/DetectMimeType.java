package com.pelvaro.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelvaro.Log;
import com.pelvaro.common.activitylauncher.ResolverFragment;
import com.pelvaro.media.server.HttpConstants;
import com.pelvaro.media.zip.ZipViewer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Asks the server of an address for its content type (after redirects) and opens the address in
 * this app's viewer for that type (the activities registered for ACTION_VIEW with the media custom
 * category), with a local file's path and name as ZipViewer's extras. An address that can't be
 * reached, answers an error or names a missing file shows wv_page_error; a type that no viewer
 * takes shows wv_activity_not_found.
 */
public class DetectMimeType extends AsyncTask<Void, Void, DetectMimeTypeResult> {

    private static final String TAG = "DetectMimeType";
    private final Activity mActivity;
    private final String mUrl;

    public DetectMimeType(Activity activity, String url) {
        mActivity = activity;
        mUrl = url;
    }

    @Override
    protected DetectMimeTypeResult doInBackground(Void... params) {
        URLConnection connection = null;
        try {
            connection = citrix.java.net.URL.openConnection(citrix.java.net.URL.createObject(mUrl));
            String finalUrl = mUrl;
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                citrix.java.net.HttpURLConnection.setRequestMethod(httpConnection, HttpConstants.HTTP_GET);
                int code = citrix.java.net.HttpURLConnection.getResponseCode(httpConnection);
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    Log.e(TAG, "Server answered " + code + " for " + mUrl);
                    return null;
                }
                finalUrl = citrix.java.net.URLConnection.getURL(connection).toString();
            }
            // A missing local file fails here (FileNotFoundException) instead of yielding no type.
            citrix.java.net.URLConnection.connect(connection);
            String contentType = citrix.java.net.URLConnection.getHeaderField(connection, "Content-Type");
            if (contentType != null) {
                // "text/html; charset=UTF-8" -> "text/html"
                contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            }
            return new DetectMimeTypeResult(finalUrl, contentType);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Can't detect the type of " + mUrl + ": " + e);
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                citrix.java.net.HttpURLConnection.disconnect((HttpURLConnection) connection);
            }
        }
    }

    @Override
    protected void onPostExecute(DetectMimeTypeResult result) {
        if (mActivity.isFinishing()) {
            return;
        }
        if (result == null) {
            Toast.makeText(mActivity, R.string.wv_page_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(result.getfinalUrl());
        citrix.android.content.Intent.setDataAndType(intent, uri, result.getmimeType());
        // ZipViewer reads a local archive's path and name from extras, not from the data.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            citrix.android.content.Intent.putExtra(intent, ZipViewer.FILE_PATH, uri.getPath());
            citrix.android.content.Intent.putExtra(intent, ZipViewer.FILE_NAME, uri.getLastPathSegment());
        }
        citrix.android.content.Intent.addCategory(intent, ResolverFragment.CUSTOM_CATEGORY);
        citrix.android.content.Intent.setPackage(intent, citrix.android.app.Activity.getPackageName(mActivity));
        try {
            citrix.android.app.Activity.startActivity(mActivity, intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No viewer for " + result.getmimeType());
            Toast.makeText(mActivity, R.string.wv_activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
