/*
 * Each enqueue writes a pending row to the download provider and starts a dedicated thread. That
 * thread rereads the row, sends the request with the stored headers, streams the body to the row's
 * file path, and records RUNNING, then success with byte counts or an error status. Credentials
 * stored per host become a Basic Authorization header from the first matching row. The provider
 * rows are the only state passed from the enqueuing caller to the worker thread.
 */
package com.pelvaro.browser.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.pelvaro.Log;
import com.pelvaro.util.Credentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The browser's download queue. enqueue() stores the request in the download provider and fetches
 * it on a thread of its own, with the request's headers and the credentials stored for its host,
 * into the destination file; the row's status and byte counts follow the transfer.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Joins the serialized header lines; download() splits on it, so header names and values must
     * not contain a newline.
     */
    private static final String HEADER_SEPARATOR = "\n";

    private final ContentResolver mResolver;
    private final String mPackageName;

    /**
     * Describes one download, and its setters return the same object for chaining.
     * setDestinationUri must be called before enqueue, which dereferences the destination.
     */
    public static class Request {
        private final Uri mUri;
        private final List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();
        private String mMimeType;
        private Uri mDestinationUri;
        private int mNotificationVisibility;

        public Request(Uri uri) {
            String scheme = uri.getScheme();
            // The comparison is exact: a null scheme, or one written in another case such as
            // "HTTPS", throws.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
            }
            mUri = uri;
        }

        public Request addRequestHeader(String header, String value) {
            // Duplicates are kept in order; each one becomes a separate request property.
            mRequestHeaders.add(Pair.create(header, value));
            return this;
        }

        public Request setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        public Request setNotificationVisibility(int visibility) {
            mNotificationVisibility = visibility;
            return this;
        }
    }

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    /**
     * Queues the download and starts it; returns the row id, or -1 when it could not be stored.
     */
    public long enqueue(Request request) {
        // Headers ("Cookie", "a=1") and ("Referer", "x") become "Cookie: a=1\nReferer: x\n"; with
        // no headers the string is empty.
        StringBuilder headers = new StringBuilder();
        for (Pair<String, String> header : request.mRequestHeaders) {
            headers.append(header.first).append(": ").append(header.second).append(HEADER_SEPARATOR);
        }
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_URI, request.mUri.toString());
        values.put(Downloads.Impl._DATA, request.mDestinationUri.getPath());
        values.put(Downloads.Impl.COLUMN_TITLE, request.mDestinationUri.getLastPathSegment());
        values.put(Downloads.Impl.COLUMN_MIME_TYPE, request.mMimeType);
        values.put(Downloads.Impl.COLUMN_HEADERS, headers.toString());
        values.put(Downloads.Impl.COLUMN_VISIBILITY, request.mNotificationVisibility);
        values.put(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE, mPackageName);
        values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_PENDING);
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        Uri row = mResolver.insert(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
        // When the provider rejects the insert, no thread is started.
        if (row == null) {
            return -1;
        }
        final long id = ContentUris.parseId(row);
        // Each download runs on its own new thread named Download-<id>, so enqueue returns as soon
        // as the row exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(id);
            }
        }, "Download-" + id).start();
        return id;
    }

    /**
     * Stores the credentials (realm to user and password) for the host of the URL.
     */
    public void insertPasswords(HashMap<String, Credentials> credentials, String url) {
        String host = Uri.parse(url).getHost();
        // One row is inserted per realm. download() matches on the host alone, so with several
        // realms only the first row the provider returns is used.
        for (Map.Entry<String, Credentials> entry : credentials.entrySet()) {
            ContentValues values = new ContentValues();
            values.put(Downloads.Impl.COLUMN_HOST, host);
            values.put(Downloads.Impl.COLUMN_REALM, entry.getKey());
            values.put(Downloads.Impl.COLUMN_USER, entry.getValue().getUser());
            values.put(Downloads.Impl.COLUMN_PASSWORD, entry.getValue().getPass());
            mResolver.insert(Downloads.Impl.PASSWORDS_CONTENT_URI, values);
        }
    }

    public static void clearCredentials(ContentResolver resolver) {
        // Deletes the stored credentials for every host, not just one.
        resolver.delete(Downloads.Impl.PASSWORDS_CONTENT_URI, null, null);
    }

    /**
     * Runs on the worker thread and reads its inputs back from the row, so it uses what the
     * provider stored. A null or empty cursor returns silently and leaves the row pending.
     */
    void download(long id) {
        Uri row = ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id);
        String url;
        String path;
        String headers;
        Cursor cursor = mResolver.query(row, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            // A missing column throws here, outside the catch below, so the status would stay
            // pending.
            url = cursor.getString(cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_URI));
            path = cursor.getString(cursor.getColumnIndexOrThrow(Downloads.Impl._DATA));
            headers = cursor.getString(cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_HEADERS));
        } finally {
            cursor.close();
        }

        int status;
        HttpURLConnection connection = null;
        try {
            // Total bytes -1 means the size is not known yet.
            updateRow(row, Downloads.Impl.STATUS_RUNNING, -1, 0);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // "Cookie: a=1\n" splits to "Cookie: a=1" (trailing empties are dropped); the colon at
            // index 6 gives name "Cookie" and value "a=1". An empty stored string yields one empty
            // line, which is skipped.
            for (String header : headers.split(HEADER_SEPARATOR)) {
                int colon = header.indexOf(": ");
                if (colon > 0) {
                    connection.addRequestProperty(header.substring(0, colon), header.substring(colon + 2));
                }
            }
            // setRequestProperty replaces any Authorization header that came from the stored
            // headers.
            String authorization = getAuthorization(Uri.parse(url).getHost());
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // Sends the request; Downloads.Impl.isStatusSuccess decides which response codes lead
            // to reading the body.
            status = connection.getResponseCode();
            if (Downloads.Impl.isStatusSuccess(status)) {
                // -1 when the server gives no length; success then records the bytes actually read
                // as the total, so 5000 bytes read without a length header stores 5000 for both.
                long total = connection.getContentLengthLong();
                long current = 0;
                InputStream in = connection.getInputStream();
                // An existing file is overwritten. A missing parent directory throws an
                // IOException, which ends in the unknown-error status.
                OutputStream out = new FileOutputStream(new File(path));
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        current += read;
                    }
                } finally {
                    out.close();
                    in.close();
                }
                updateRow(row, Downloads.Impl.STATUS_SUCCESS, total == -1 ? current : total, current);
                return;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Download " + id + " failed: " + e);
            status = Downloads.Impl.STATUS_UNKNOWN_ERROR;
        } finally {
            // Runs on every path, including the early return after success.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached for a non-success response or a caught failure. The response code is kept only
        // when Downloads.Impl.isStatusError accepts it; anything else becomes unknown error.
        updateRow(row, Downloads.Impl.isStatusError(status) ? status : Downloads.Impl.STATUS_UNKNOWN_ERROR, -1, 0);
    }

    // Basic authentication with the first credentials stored for the host.
    private String getAuthorization(String host) {
        // No sort order is given, so "first" means whichever matching row the provider returns
        // first.
        Cursor cursor = mResolver.query(Downloads.Impl.PASSWORDS_CONTENT_URI,
                new String[] {Downloads.Impl.COLUMN_USER, Downloads.Impl.COLUMN_PASSWORD},
                Downloads.Impl.COLUMN_HOST + " = ?", new String[] {host}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // User "user" and password "pw" give "user:pw", which becomes "Basic dXNlcjpwdw==".
            // NO_WRAP keeps a newline out of the header value.
            String userPassword = cursor.getString(0) + ":" + cursor.getString(1);
            return "Basic " + Base64.encodeToString(userPassword.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } finally {
            cursor.close();
        }
    }

    /**
     * Every update rewrites the status, both byte counts and the modification time together.
     */
    private void updateRow(Uri row, int status, long totalBytes, long currentBytes) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_STATUS, status);
        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, totalBytes);
        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, currentBytes);
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        mResolver.update(row, values, null, null);
    }
}
