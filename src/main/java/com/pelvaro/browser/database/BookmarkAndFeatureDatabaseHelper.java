/*
 * Opens the per-user bookmark database and passes both creation and upgrades to the bookmark table
 * first and then the feature table.
 */
package com.pelvaro.browser.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import citrixSuper.android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.util.Util;

public class BookmarkAndFeatureDatabaseHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION_PRE_ARTEMIS = 2;

    /**
     * Kept so that onUpgrade can hand a Context to the table upgrades, which touch files outside
     * the database.
     */
    private Context mContext;

    private static final String DATABASE_NAME = "BookmarkDb.db";
    /**
     * When this number is above the stored version, the helper calls onUpgrade. Each table then
     * compares oldVersion against its own thresholds.
     */
    private static final int DATABASE_VERSION = 8;

    public static final String COLUMN_TYPE_TEXT = "TEXT";
    public static final String COLUMN_TYPE_INTEGER = "INTEGER";

    public BookmarkAndFeatureDatabaseHelper(Context context) {
        /* The database name is made specific to the current user */
        super(context, Util.getUserSpecificDBName(context, DATABASE_NAME), null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        BookmarkTable.onCreate(database);
        com.pelvaro.browser.database.Feature.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BookmarkTable.onUpgrade(db, oldVersion, newVersion, mContext);
        com.pelvaro.browser.database.Feature.onUpgrade(db, oldVersion, newVersion, mContext);
    }

    public static void addColumnToTable(SQLiteDatabase db, String tableName, String columnName, String columnType, String columnDefaultValue) {
        // The default is joined in as text, so a null default produces the literal "DEFAULT null".
        db.execSQL("ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType + " DEFAULT " + columnDefaultValue);
    }
}
