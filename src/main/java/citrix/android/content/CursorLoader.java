/*
 * Stands in for the platform CursorLoader constructor as a static createObject call. It passes the
 * context, URI, projection, selection, selection arguments and sort order to the constructor in
 * that order and returns the new loader without further setup.
 */
package citrix.android.content;

import android.content.Context;
import android.net.Uri;

import citrix.InterceptMethod;

/**
 * Static counterpart of the {@link android.content.CursorLoader} constructor.
 */
public class CursorLoader {

    @InterceptMethod
    public static android.content.CursorLoader createObject(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
