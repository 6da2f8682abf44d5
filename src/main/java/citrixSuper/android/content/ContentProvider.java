package citrixSuper.android.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stands between the app's providers and android.content.ContentProvider: onCreate, query, insert,
 * update and delete call their ctx_ counterparts, which subclasses implement (the framework's are
 * abstract too). getType stays the framework's abstract method.
 */
public abstract class ContentProvider extends android.content.ContentProvider {

    @Override
    public boolean onCreate() {
        return ctx_onCreate();
    }

    public abstract boolean ctx_onCreate();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return ctx_query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public abstract Cursor ctx_query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ctx_insert(uri, values);
    }

    public abstract Uri ctx_insert(Uri uri, ContentValues values);

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return ctx_update(uri, values, selection, selectionArgs);
    }

    public abstract int ctx_update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return ctx_delete(uri, selection, selectionArgs);
    }

    public abstract int ctx_delete(Uri uri, String selection, String[] selectionArgs);
}
