/*
 * Wipes stored user data off the UI thread: download files and their provider rows, then archives,
 * then the bookmark table. doInBackground runs these steps in that fixed order, each getting a
 * content resolver from the stored context.
 */
package com.pelvaro.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvaro.Log;
import com.pelvaro.browser.archive.ArchiveProviderHelper;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.downloads.Downloads;

import java.io.File;

/**
 * Performs cleanup of downloads, archives and bookmarks in the background.
 */
public class AppCleanerTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AppCleanerTask";


    /**
     * Used only to obtain content resolvers during the background work.
     */
    private Context mContext;

    public AppCleanerTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // delete downloads
        deleteDownloads();
        // delete archives
        ArchiveProviderHelper.deleteArchives(citrix.android.content.Context.getContentResolver(mContext));
        // delete bookmark db
        BookmarkProviderWrapper.deleteTable(citrix.android.content.Context.getContentResolver(mContext));
        return null;
    }

    /**
     * Files are deleted before their rows, because the rows hold the only paths read here.
     */
    private void deleteDownloads() {
        ContentResolver cr = citrix.android.content.Context.getContentResolver(mContext);
        Cursor cursor = citrix.android.content.ContentResolver.query(cr, Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String file = cursor.getString(cursor.getColumnIndex("_data"));
                    // Rows without a stored path have no file to remove.
                    if (file == null) {
                        continue;
                    }
                    boolean deleted = new File(file).delete();
                    // A failed delete only logs a warning, so the loop continues.
                    if (!deleted) {
                        Log.w(TAG, "Failed to delete downloads file");
                    }
                }
            } finally {
                // Runs even if reading a row throws, so the cursor is always released.
                cursor.close();
            }
        }
        // A null selection removes every download row, even rows whose file deletion failed.
        citrix.android.content.ContentResolver.delete(cr, Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null, null);

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }


}
