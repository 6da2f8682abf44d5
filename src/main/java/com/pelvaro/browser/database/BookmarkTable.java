/*
 * Defines the BOOKMARK table schema and the column-name constants that provider queries use for
 * their selections, and builds or migrates the table. onUpgrade first either rebuilds the table
 * for versions below 2 or adds columns for version 2. It then runs independent checks for versions
 * below 4, 5 and 8, so an old database passes through each later step in turn. The version 4 step
 * renames archive files on disk inside one transaction and stores their new paths. The version 5
 * step rewrites the popup preference and schedules a popup refresh on the main thread.
 */
package com.pelvaro.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.archive.ArchiveProviderHelper;
import com.pelvaro.util.SecurityUtils;
import com.pelvaro.util.Util;

import java.io.File;

public class BookmarkTable {

    private static final String TAG = "BookmarkTable";

    public static final String BOOKMARK_TABLE = "BOOKMARK";

    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_IS_BOOKMARK = "isBookmark";
    public static final String COLUMN_IS_FOLDER = "isFolder";
    public static final String COLUMN_IMMEDIATE_PARENT = "immediateParent";
    public static final String COLUMN_IS_HOMEPAGE = "isHomePage";
    public static final String COLUMN_IS_ARCHIVED = "isArchived";
    public static final String COLUMN_ARCHIVE_LOCATION = "archiveLocation";
    public static final String COLUMN_IS_SET_BY_POLICY = "isPolicyBookmark";
    public static final String COLUMN_FAVICON = "favicon";

    /**
     * The unique url column keeps one row per URL. Every flag column defaults to 0.
     */
    private static final String CREATE_BOOKMARK_TABLE = "create table if not exists " + BOOKMARK_TABLE + "("
        + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_URL + " TEXT unique,"
        + COLUMN_IMAGE + " BLOB,"
        + COLUMN_LABEL + " TEXT,"
        + COLUMN_IS_BOOKMARK + " INTEGER DEFAULT 0,"
        + COLUMN_IS_HOMEPAGE + " INTEGER DEFAULT 0,"
        + COLUMN_IS_ARCHIVED + " INTEGER DEFAULT 0,"
        + COLUMN_IS_SET_BY_POLICY + " INTEGER DEFAULT 0,"
        + COLUMN_IS_FOLDER + " INTEGER DEFAULT 0,"
        + COLUMN_IMMEDIATE_PARENT + " INTEGER DEFAULT 0,"
        + COLUMN_ARCHIVE_LOCATION + " TEXT,"
        + COLUMN_FAVICON + " BLOB"
        + " );";

    public static void onCreate(final SQLiteDatabase database) {
        database.execSQL(CREATE_BOOKMARK_TABLE);
    }

    public static void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion, Context context) {
        Log.d(TAG,"Upgrading database from version " + oldVersion + " to " + newVersion);
        // A version 1 database is dropped and recreated with the current schema, losing all rows.
        // The else-if skips the column additions, which the new schema already has.
        if (oldVersion < 2) {
            String DROP_CREATE_BOOKMARK_TABLE = "DROP TABLE IF EXISTS " + BOOKMARK_TABLE;
            database.execSQL(DROP_CREATE_BOOKMARK_TABLE);
            onCreate(database);
        } else if (oldVersion < 3) {
            // Adds the three columns that version 3 introduced, then marks every policy row as a
            // bookmark so queries on isBookmark = 1 include them.
            BookmarkAndFeatureDatabaseHelper.addColumnToTable(database, BookmarkTable.BOOKMARK_TABLE, BookmarkTable.COLUMN_IS_HOMEPAGE, BookmarkAndFeatureDatabaseHelper.COLUMN_TYPE_INTEGER, "0");
            BookmarkAndFeatureDatabaseHelper.addColumnToTable(database, BookmarkTable.BOOKMARK_TABLE, BookmarkTable.COLUMN_IS_ARCHIVED, BookmarkAndFeatureDatabaseHelper.COLUMN_TYPE_INTEGER, "0");
            BookmarkAndFeatureDatabaseHelper.addColumnToTable(database, BookmarkTable.BOOKMARK_TABLE, BookmarkTable.COLUMN_ARCHIVE_LOCATION, BookmarkAndFeatureDatabaseHelper.COLUMN_TYPE_TEXT, null);

            ContentValues contentValues = new ContentValues();
            contentValues.put(BookmarkTable.COLUMN_IS_BOOKMARK, 1);
            database.update(BookmarkTable.BOOKMARK_TABLE, contentValues, BookmarkTable.COLUMN_IS_SET_BY_POLICY + " =? ", new String[]{"1"});
        }
        // Runs for any version below 4, including right after the rebuild above.
        if (oldVersion < 4) {
            updateArchivedFiles(context, database);
        }
        if (oldVersion < 5) {
            updatePopupPreferences();
        }
        // Below version 8, hands the database and then the context to ArchiveProviderHelper's
        // archive deletion calls.
        if (oldVersion < 8) {
            ArchiveProviderHelper.deleteArchivesFromDb(database);
            ArchiveProviderHelper.deleteArchiveFiles(context);
        }
    }

    /**
     * Version 5 - Change the default shared preference. Make it DENY but still allow administrator to
     * override it.
     */
    private static void updatePopupPreferences() {
        // The cast requires the application context to be a MobileBrowserApplication.
        MobileBrowserApplication mobileBrowserApplication = (MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext();
        SharedPreferences prefs = mobileBrowserApplication.getPrefsInstance();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            boolean popupOverriddenValue;
            // With no stored "popup", popups are written as off and the override flag becomes
            // true. Otherwise the flag is the inverse of the stored value; for example, stored
            // true gives false.
            if (!prefs.contains("popup")) {
                mobileBrowserApplication.writePopupOption(false);
                popupOverriddenValue = true;
            } else {
                popupOverriddenValue = !prefs.getBoolean("popup", true);
            }
            editor.putBoolean("popup_policy_overridden", popupOverriddenValue);
            editor.apply();

            // Util.enablePopups runs later on the main looper, not on the thread performing the
            // upgrade.
            Handler mainthreadHandler = new Handler(Looper.getMainLooper());
            mainthreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Util.enablePopups();
                }
            });
        }
    }

    /**
     * For all rows that have isArchived status as true in the db, renames the archive file
     * to a random file name in the same location and updates the db with the new location.
     * The rename is reverted if the db update fails.
     * @param context - Context used to generate the random bytes
     */
    private static void updateArchivedFiles(Context context, SQLiteDatabase database) {
        // Every database update in the loop belongs to one transaction.
        database.beginTransaction();
        try {
            String[] columns = {BookmarkTable.COLUMN_ARCHIVE_LOCATION, BookmarkTable.COLUMN_ID};
            Cursor cursor = database.query(BOOKMARK_TABLE, columns,
                    BookmarkTable.COLUMN_IS_ARCHIVED + "=?", new String[]{"1"},null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(BookmarkTable.COLUMN_ID));
                    String oldLocation = cursor.getString(cursor.getColumnIndex(BookmarkTable.COLUMN_ARCHIVE_LOCATION));
                    // Takes the text between the last "/" and the last "."; for example,
                    // "/a/b/page.html" gives "page".
                    String oldFileName = oldLocation.substring(oldLocation.lastIndexOf("/")+1,oldLocation.lastIndexOf("."));
                    // URL_SAFE Base64 uses "-" and "_" instead of "+" and "/", and NO_WRAP adds no
                    // newline, so the result fits in a file name.
                    String randomFileName = Base64.encodeToString(SecurityUtils.getRandomBytes(context), Base64.URL_SAFE | Base64.NO_WRAP);
                    String newLocation = Util.replaceLastOccurance(oldLocation, oldFileName, randomFileName);
                    File oldFile = new File(oldLocation);
                    boolean isRenamed = false;
                    // A missing file is not renamed, and its row keeps its old location.
                    if (oldFile.exists()) {
                        isRenamed = oldFile.renameTo(new File(newLocation));
                    }
                    if (isRenamed) {
                        int value = updateDatabase(newLocation, database, id); //update new location in db
                        // value should be equal to number of updated rows. '1' interprets its a success.
                        if(value < 1) { //the update in database failed, so revert renaming.
                            if(!new File(newLocation).renameTo(oldFile)){
                                Log.w(TAG,"Local File renaming failed");
                            }
                        }
                    }
                }
                cursor.close();
            }
            // Commits whatever location updates succeeded.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the number of rows updated; _id is the primary key, so this is 0 or 1.
     */
    private static int updateDatabase(String newLocation, SQLiteDatabase database, int id) {
        ContentValues cv = new ContentValues();
        cv.put(BookmarkTable.COLUMN_ARCHIVE_LOCATION, newLocation);
       return database.update(BOOKMARK_TABLE, cv, BookmarkTable.COLUMN_ID + "=?", new String[]{Integer.toString(id)});
    }
}
