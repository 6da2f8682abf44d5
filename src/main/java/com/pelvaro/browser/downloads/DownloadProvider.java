package com.pelvaro.browser.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the download queue and the credentials of the downloads in a database of its own. The
 * activity state manager's foreground counter (a "migration" value) is kept in the provider's
 * preferences.
 */
public class DownloadProvider extends ContentProvider {
    private static final String DB_NAME = "downloads.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_DOWNLOADS = "downloads";
    private static final String TABLE_PASSWORDS = "passwords";
    private static final String PREFS = "download_provider";

    private static final int ALL_DOWNLOADS = 1;
    private static final int ALL_DOWNLOADS_ID = 2;
    private static final int PASSWORDS = 3;
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(Downloads.AUTHORITY, "all_downloads", ALL_DOWNLOADS);
        sURIMatcher.addURI(Downloads.AUTHORITY, "all_downloads/#", ALL_DOWNLOADS_ID);
        sURIMatcher.addURI(Downloads.AUTHORITY, "passwords", PASSWORDS);
    }

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " (" + Downloads.Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Downloads.Impl.COLUMN_URI + " TEXT, " + Downloads.Impl._DATA + " TEXT, "
                    + Downloads.Impl.COLUMN_TITLE + " TEXT, " + Downloads.Impl.COLUMN_MIME_TYPE + " TEXT, "
                    + Downloads.Impl.COLUMN_HEADERS + " TEXT, " + Downloads.Impl.COLUMN_VISIBILITY + " INTEGER, "
                    + Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE + " TEXT, " + Downloads.Impl.COLUMN_STATUS + " INTEGER, "
                    + Downloads.Impl.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1, "
                    + Downloads.Impl.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0, "
                    + Downloads.Impl.COLUMN_LAST_MODIFICATION + " INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_PASSWORDS + " (" + Downloads.Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Downloads.Impl.COLUMN_HOST + " TEXT, " + Downloads.Impl.COLUMN_REALM + " TEXT, "
                    + Downloads.Impl.COLUMN_USER + " TEXT, " + Downloads.Impl.COLUMN_PASSWORD + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values.containsKey(Downloads.Impl.COLUMN_MIGRATION)) {
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(Downloads.Impl.COLUMN_MIGRATION, values.getAsInteger(Downloads.Impl.COLUMN_MIGRATION)).apply();
            return uri;
        }
        long id = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
        if (id == -1) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        notifyChange();
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null);
    }

    private static String table(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case ALL_DOWNLOADS:
            case ALL_DOWNLOADS_ID:
                return TABLE_DOWNLOADS;
            case PASSWORDS:
                return TABLE_PASSWORDS;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(Uri uri, String selection) {
        if (sURIMatcher.match(uri) != ALL_DOWNLOADS_ID) {
            return selection;
        }
        String idClause = Downloads.Impl._ID + " = " + ContentUris.parseId(uri);
        return selection == null ? idClause : idClause + " AND (" + selection + ")";
    }
}
