/*
 * Lets code reach a content resolver through static calls whose first argument, thiz, is cast to
 * the platform resolver before the remaining arguments go through in their original order. A thiz
 * of any other type fails the cast with a ClassCastException. A null thiz passes the cast but
 * fails with a NullPointerException on the call. Results, including null, and checked exceptions
 * such as FileNotFoundException reach the caller as the platform produced them.
 */
package citrix.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import citrix.InterceptMethod;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Static counterparts of {@link android.content.ContentResolver}; thiz must be one. Each call is
 * passed on to the real resolver.
 */
public class ContentResolver {

    @InterceptMethod
    public static int delete(Object thiz, Uri url, String where, String[] selectionArgs) {
        return ((android.content.ContentResolver) thiz).delete(url, where, selectionArgs);
    }

    @InterceptMethod
    public static Uri insert(Object thiz, Uri url, ContentValues values) {
        return ((android.content.ContentResolver) thiz).insert(url, values);
    }

    @InterceptMethod
    public static ParcelFileDescriptor openFileDescriptor(Object thiz, Uri uri, String mode) throws FileNotFoundException {
        return ((android.content.ContentResolver) thiz).openFileDescriptor(uri, mode);
    }

    @InterceptMethod
    public static InputStream openInputStream(Object thiz, Uri uri) throws FileNotFoundException {
        return ((android.content.ContentResolver) thiz).openInputStream(uri);
    }

    /**
     * Selection and sort strings go through untouched. For example, selection "a=?" with
     * selectionArgs {"1"} is bound by the platform, not here.
     */
    @InterceptMethod
    public static Cursor query(Object thiz, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return ((android.content.ContentResolver) thiz).query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @InterceptMethod
    public static int update(Object thiz, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        return ((android.content.ContentResolver) thiz).update(uri, values, where, selectionArgs);
    }
}
