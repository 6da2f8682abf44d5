/*
 * Every call builds its URI through buildUri, passes the data name as the selection string, and
 * catches RuntimeException from the resolver. Instead of throwing, each call logs the error and
 * returns null, -1 or nothing. The two JSON helpers turn resource lists into text and back.
 */
package com.pelvaro.sdk.securestorage.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;
import com.pelvaro.sdk.securestorage.api.SecureStorageProvider;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The client side of SecureStorageProvider. Data shared between apps goes to the shared provider
 * when an app on the device provides one, else to this app's own provider. Data that must not be
 * persisted is marked by passing selection arguments, which makes the provider keep it in memory.
 */
public class SecureStorageIpc
{
    private static final Logger logger = Logger.getLogger("SecureStorageIpc");

    private static final String[] DO_NOT_PERSIST_ARGS = {"memory"};

    private SecureStorageIpc()
    {
    }

    static Uri buildUri(Context context, String path, int flags)
    {
        String authority = null;
        if ((flags & SecureStorageAPI.FLAG_SHARE_BETWEEN_APPS) != 0)
        {
            authority = AppUtils.getSharedSecureStorageProviderAuthority(context);
            // A null answer means no installed package declares the shared authority, so the code
            // drops through to this app's own provider.
            if (context.getPackageManager().resolveContentProvider(authority, 0) == null)
            {
                authority = null;
            }
        }
        if (authority == null)
        {
            authority = AppUtils.getThisSecureStorageProviderAuthority(context);
        }
        return new Uri.Builder().scheme("content").authority(authority).appendPath(path).build();
    }

    private static String[] selectionArgs(int flags)
    {
        // Flags that include FLAG_DO_NOT_PERSIST give the one-element array; any other flags give
        // null, which is the persisted case.
        return (flags & SecureStorageAPI.FLAG_DO_NOT_PERSIST) != 0 ? DO_NOT_PERSIST_ARGS : null;
    }

    /**
     * @return the stored bytes, or null when there are none or the provider refused
     */
    public static byte[] readData(Context context, String name, int flags)
    {
        byte[] data = null;
        try (Cursor cursor = context.getContentResolver().query(buildUri(context, SecureStorageProvider.PATH_NAMED_VALUE, flags),
                null, name, selectionArgs(flags), null))
        {
            // The resolver returns null when the provider cannot be reached, and an empty cursor
            // when nothing is stored under the name. Both cases leave data null. Only column 0 of
            // the first row is read.
            if (cursor != null && cursor.moveToFirst())
            {
                data = cursor.getBlob(0);
            }
        }
        catch (RuntimeException e)
        {
            logger.error("Failed to read " + name, e);
        }
        return data;
    }

    /**
     * @return 1 when written, otherwise 0 or less
     */
    public static int writeData(Context context, String name, byte[] data, int flags)
    {
        ContentValues values = new ContentValues(1);
        // The data name is used both as the ContentValues key and as the selection string passed
        // to update.
        values.put(name, data);
        try
        {
            return context.getContentResolver().update(buildUri(context, SecureStorageProvider.PATH_NAMED_VALUE, flags),
                    values, name, selectionArgs(flags));
        }
        catch (RuntimeException e)
        {
            logger.error("Failed to write " + name, e);
            // Returning -1 separates a thrown failure from the provider's own 0 for nothing
            // written.
            return -1;
        }
    }

    /**
     * @return 1 when deleted, otherwise 0 or less
     */
    public static int deleteData(Context context, String name, int flags)
    {
        try
        {
            return context.getContentResolver().delete(buildUri(context, SecureStorageProvider.PATH_NAMED_VALUE, flags),
                    name, selectionArgs(flags));
        }
        catch (RuntimeException e)
        {
            logger.error("Failed to delete " + name, e);
            return -1;
        }
    }

    public static Cursor getSecureStorageLog(Context context, int flags)
    {
        try
        {
            // The caller owns the returned cursor and must close it. The cursor is null when the
            // query threw.
            return context.getContentResolver().query(buildUri(context, SecureStorageProvider.PATH_SECURE_LOG, flags),
                    null, SecureStorageProvider.SECURE_STORAGE_LOG, null, null);
        }
        catch (RuntimeException e)
        {
            logger.error("Failed to read the secure storage log", e);
            return null;
        }
    }

    /**
     * Asks the provider to tell this app when the named data changes.
     */
    public static void registerNotifyName(Context context, String name, int flags)
    {
        ContentValues values = new ContentValues(1);
        values.put("name", name);
        try
        {
            // Failures are only logged, so the caller cannot tell whether the registration took
            // effect.
            context.getContentResolver().insert(buildUri(context, SecureStorageProvider.PATH_NOTIFY_NAME, flags), values);
        }
        catch (RuntimeException e)
        {
            logger.error("Failed to register for " + name, e);
        }
    }

    public static void unregisterNotifyName(Context context, String name, int flags)
    {
        try
        {
            // This uses the same notify-name path as registration, with delete instead of insert
            // and the name as the selection.
            context.getContentResolver().delete(buildUri(context, SecureStorageProvider.PATH_NOTIFY_NAME, flags), name, null);
        }
        catch (RuntimeException e)
        {
            logger.error("Failed to unregister for " + name, e);
        }
    }

    public static String resourceListToString(List<Resource> resources)
    {
        JSONArray array = new JSONArray();
        try
        {
            // A JSONException from one resource ends the loop, so the text holds only the
            // resources before it.
            for (Resource resource : resources)
            {
                array.put(resource.toJSONObject());
            }
        }
        catch (JSONException e)
        {
            logger.error("Failed to encode the resource list", e);
        }
        // An empty list gives the text [].
        return array.toString();
    }

    /**
     * @return the resources, or null when the text is no resource list
     */
    public static List<Resource> resourceListFromString(String text)
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            // The text [] gives an empty list. Text that is not a JSON array, or any element that
            // is not an object, gives null instead of a partial list.
            JSONArray array = new JSONArray(text);
            List<Resource> resources = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
            {
                resources.add(new Resource(array.getJSONObject(i)));
            }
            return resources;
        }
        catch (JSONException e)
        {
            logger.error("Not a resource list", e);
            return null;
        }
    }
}
