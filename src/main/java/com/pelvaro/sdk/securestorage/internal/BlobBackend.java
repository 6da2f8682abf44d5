/*
 * Stores named encrypted values as one process-wide instance. Persisted values live in a SQLite
 * table of data and IV rows, and the other values live in a memory map that is lost with the
 * process. Each successful write or delete appends a row to the log table and broadcasts the
 * change to every package registered for that name in the notify table. The notify table serves
 * both stores alike. All public methods are synchronized on the instance, so writeCryptoData's
 * check for an existing value cannot interleave with another caller's change.
 */
package com.pelvaro.sdk.securestorage.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where SecureStorageProvider keeps its data: encrypted values by name (in a database, or in
 * memory for data that must not be persisted), the apps to notify when a name's data changes,
 * and a log of the changes. Notifications go to each registered app's SecureStorageReceiver.
 */
public class BlobBackend
{
    private static final Logger logger = Logger.getLogger("BlobBackend");

    public static final String DATABASE_NAME = "SecureStorage.db";
    public static final String ACTION_NOTIFY = "com.pelvaro.sdk.securestorage.action.NOTIFY";
    public static final String RECEIVER_CLASS = "com.pelvaro.sdk.securestorage.api.SecureStorageReceiver";

    private static BlobBackend instance;

    private final Context context;
    private final SQLiteOpenHelper helper;
    private final Map<String, CryptoData> memoryBlobs = new HashMap<>();

    private BlobBackend(Context context)
    {
        // Holding the application context keeps the singleton from pinning an Activity. The plain
        // context is kept only when there is no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        helper = new SQLiteOpenHelper(this.context, DATABASE_NAME, null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // Because name is the primary key, the CONFLICT_REPLACE insert in writeCryptoData
                // overwrites a value in place instead of adding a second row.
                db.execSQL("CREATE TABLE blobs (name TEXT PRIMARY KEY, data BLOB NOT NULL, iv BLOB NOT NULL)");
                // The UNIQUE pair makes addNotifyName ignore a repeated registration of the same
                // package for the same name.
                db.execSQL("CREATE TABLE notify (package TEXT NOT NULL, name TEXT NOT NULL, UNIQUE (package, name))");
                db.execSQL("CREATE TABLE log (time INTEGER NOT NULL, name TEXT NOT NULL, operation TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
    }

    /**
     * The first caller's context builds the instance, and contexts passed later are ignored.
     */
    public static synchronized BlobBackend getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new BlobBackend(context);
        }
        return instance;
    }

    /**
     * @param persist false keeps the data in memory only
     * @return true when written
     */
    public synchronized boolean writeCryptoData(Context caller, String name, CryptoData data, boolean persist)
    {
        // This read happens under the lock so the log and broadcast can say update instead of
        // create. It looks only in the store chosen by persist, so a name held in memory does not
        // count as existing for a persisted write.
        boolean existed = readCryptoData(name, persist) != null;
        boolean written;
        if (persist)
        {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("data", data.getBytes());
            values.put("iv", data.getIv());
            // insertWithOnConflict returns -1 on failure, which makes written false. A replaced
            // row still counts as written.
            written = helper.getWritableDatabase().insertWithOnConflict("blobs", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        }
        else
        {
            memoryBlobs.put(name, data);
            written = true;
        }
        if (written)
        {
            log(name, existed ? "update" : "create");
            notifyApps(name, existed ? SecureStorageAPI.SECURE_DATA_CHANGED : SecureStorageAPI.SECURE_DATA_CREATED);
        }
        return written;
    }

    /**
     * @return the data stored under the name, or null
     */
    public synchronized CryptoData readCryptoData(String name, boolean persist)
    {
        if (!persist)
        {
            return memoryBlobs.get(name);
        }
        // Try-with-resources closes the cursor. Column 0 is data and column 1 is iv, in the order
        // they were requested.
        try (Cursor cursor = helper.getReadableDatabase().query("blobs", new String[]{"data", "iv"}, "name = ?",
                new String[]{name}, null, null, null))
        {
            return cursor.moveToFirst() ? new CryptoData(cursor.getBlob(0), cursor.getBlob(1)) : null;
        }
    }

    /**
     * @return the number of values deleted (0 or 1)
     */
    public synchronized int deleteData(Context caller, String name, boolean persist)
    {
        int count;
        if (persist)
        {
            count = helper.getWritableDatabase().delete("blobs", "name = ?", new String[]{name});
        }
        else
        {
            // The count is only ever 0 or 1 because name is the key in both stores. Nothing is
            // logged or broadcast when nothing was removed.
            count = memoryBlobs.remove(name) != null ? 1 : 0;
        }
        if (count > 0)
        {
            log(name, "delete");
            notifyApps(name, SecureStorageAPI.SECURE_DATA_DELETED);
        }
        return count;
    }

    /**
     * @return a row id, or -1 when the registration could not be stored
     */
    public synchronized long addNotifyName(String packageName, String name)
    {
        // A null package or name returns -1 without touching the database, since both columns are
        // NOT NULL.
        if (packageName == null || name == null)
        {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("name", name);
        return helper.getWritableDatabase().insertWithOnConflict("notify", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized int removeNotifyName(String packageName, String name)
    {
        return helper.getWritableDatabase().delete("notify", "package = ? AND name = ?", new String[]{String.valueOf(packageName), String.valueOf(name)});
    }

    /**
     * @param name a data name, or null for every registration
     * @return rows of (package, name)
     */
    public synchronized Cursor queryNotifyNames(String name)
    {
        // With a null name no selection is applied, so every registration row comes back. The
        // caller must close the returned cursor.
        return helper.getReadableDatabase().query("notify", new String[]{"package", "name"},
                name == null ? null : "name = ?", name == null ? null : new String[]{name}, null, null, null);
    }

    /**
     * @return rows of (time, name, operation), oldest first
     */
    public synchronized Cursor querySecureStorageLog()
    {
        return helper.getReadableDatabase().query("log", new String[]{"time", "name", "operation"}, null, null, null, null, "time");
    }

    public synchronized void close()
    {
        helper.close();
    }

    private void log(String name, String operation)
    {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("name", name);
        values.put("operation", operation);
        // This is called only after a change succeeded, so the log lists changes rather than
        // attempts.
        helper.getWritableDatabase().insert("log", null, values);
    }

    private void notifyApps(String name, int eventType)
    {
        List<String> packages = new ArrayList<>();
        // The package names are collected and the cursor is closed before any broadcast is sent.
        try (Cursor cursor = queryNotifyNames(name))
        {
            while (cursor.moveToNext())
            {
                packages.add(cursor.getString(0));
            }
        }
        for (String packageName : packages)
        {
            Intent intent = new Intent(ACTION_NOTIFY);
            // The explicit class name sends the intent only to that package's receiver class. It
            // carries the data name and one of the SecureStorageAPI event codes as extras.
            intent.setClassName(packageName, RECEIVER_CLASS);
            intent.putExtra("name", name);
            intent.putExtra("eventType", eventType);
            try
            {
                context.sendBroadcast(intent);
            }
            catch (RuntimeException e)
            {
                // A failed send to one package is logged and skipped, so the remaining packages
                // are still notified.
                logger.warning("Failed to notify " + packageName + " about " + name, e);
            }
        }
    }
}
