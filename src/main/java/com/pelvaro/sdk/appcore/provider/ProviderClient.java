/*
 * Sends dictionary and salt requests to the provider as content URIs. Each call encodes its
 * function code in the path and its flags and string arguments as query parameters, then runs
 * update, delete or query through the resolver obtained from the platform wrapper. Results are
 * returned as is, and unexpected counts or empty cursors are only logged.
 */
package com.pelvaro.sdk.appcore.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import citrix.android.content.ContentResolver;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

class ProviderClient {
    private static final Logger logger = Logger.getLogger("MAMProviderClient");
    /**
     * Callers pass this as the flags argument, so it ends up as the "0" query parameter of every
     * request made by this file's callers.
     */
    public static int queryVersion = 18;
    public static int callFlags = 0; 

    public static int update(Context context, int functionCode, int flags,
            Bundle args, ContentValues values) {
        Uri uri = buildUri(functionCode, flags, args);
        android.content.ContentResolver resolver = null;
        resolver = citrix.android.content.Context.getContentResolver(context);
        int updateCount = ContentResolver.update(resolver, uri, values, null,
                null);
        // Any count other than exactly one is logged, but the count is still returned for the
        // caller to judge.
        if (updateCount != 1)
            logger.info("Failed to update for code = " + functionCode);

        return updateCount;
    }

    public static int delete(Context context, int functionCode, int flags,
            Bundle args, String selection, String[] selectionArgs) {
        Uri uri = buildUri(functionCode, flags, args);
        android.content.ContentResolver resolver = null;
        resolver = citrix.android.content.Context.getContentResolver(context);
        return ContentResolver.delete(resolver, uri, selection, selectionArgs);
    }

    public static Cursor query(Context context, int functionCode, int flags,
            Bundle args) {
        Uri uri = buildUri(functionCode, flags, args);
        android.content.ContentResolver resolver = null;
        resolver = citrix.android.content.Context.getContentResolver(context);
        Cursor cursor = ContentResolver.query(resolver, uri, null, null, null,
                null);
        // A null or empty cursor is only logged; the caller gets it unchanged and must close it
        // when it is non-null.
        if (cursor == null || cursor.getCount() == 0)
            logger.info("query returned null or empty cursor for code = " + functionCode);

        return cursor;
    }

    private static Uri buildUri(int functionCode, int flags, Bundle args) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(AppUtils.getSHMAMProviderAuthority());
        builder.appendPath("p" + functionCode);
        builder.appendQueryParameter(String.valueOf(0),
                String.valueOf(flags));
        if (args != null) {
            for (String key : args.keySet()) {
                builder.appendQueryParameter(key, args.getString(key));
            }
        }
        return builder.build();
    }
}
