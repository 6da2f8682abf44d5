/*
 * Holds a snapshot of bookmarks, one home page and the popup flag, with Gson key names, and copies
 * it between the bookmark content provider and this object. Export runs ExportSettingsTask in the
 * background. It reads every bookmark and home-page row into mBookMarkList and mHomePage, reads
 * the popup flag from the application, and then calls the exporter activity back on the main
 * thread. Import writes the popup flag at once on the calling thread. ImporterAsyncTask then
 * batch-inserts the bookmarks, inserts or updates the home page, and reports a success flag. Both
 * tasks read and write the three fields of the enclosing instance, so they share its state.
 */
package com.pelvaro.browser.settings;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import citrix.android.app.Activity;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.PreferenceExporterActivity;
import com.pelvaro.browser.PreferenceImporterActivity;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.homepage.HomePageProviderHelper;
import com.pelvaro.util.Util;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class PreferenceMapper
{
    private static final String TAG = "PreferenceMapper";

    /**
     * Export appends to this list and import inserts one row per entry. When it is null, import
     * touches neither bookmarks nor the home page and reports false.
     */
    @SerializedName("bookmark")
    private ArrayList<BookmarkPreferenceMapper> mBookMarkList = new ArrayList<BookmarkPreferenceMapper>();

    /**
     * Stays null when no row was flagged as home page. Import then leaves the stored home page as
     * it is.
     */
    @SerializedName("home_page")
    private BookmarkPreferenceMapper mHomePage;

    @SerializedName("enable_popup")
    private boolean mIsPopupEnabled;

    /**
     * Returns right away. Completion reaches the activity only through onPreferenceExported, after
     * the fields have been filled.
     */
    public void exportPreferences(PreferenceExporterActivity exporterActivity)
    {
        ExportSettingsTask exportSettingsTask = new ExportSettingsTask(exporterActivity);

        exportSettingsTask.execute();
    }

    public void importPreferences(PreferenceImporterActivity importerActivity)
    {
        MobileBrowserApplication app = (MobileBrowserApplication) MobileBrowserApplication
            .getCurrentApplicationContext();
        // The popup flag is written before the background task starts, so it is applied even if
        // the bookmark batch later fails.
        app.writePopupOption(mIsPopupEnabled);

        ImporterAsyncTask importAsyncTask = new ImporterAsyncTask(importerActivity);
        importAsyncTask.execute();
    }

    class ImporterAsyncTask extends AsyncTask<Void, Void, Boolean>
    {

        private PreferenceImporterActivity mActivity;

        public ImporterAsyncTask(PreferenceImporterActivity activity)
        {
            mActivity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // A null list skips every provider write and falls through to return false.
            if (mBookMarkList != null)
            {
                ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

                // A single ContentValues is reused for every bookmark. It is cleared at the top of
                // each pass so a favicon from an earlier bookmark is not carried into one that has
                // none.
                ContentValues values = new ContentValues();

                for (int index = 0; index < mBookMarkList.size(); index++)
                {
                    BookmarkPreferenceMapper bookMarkData = mBookMarkList.get(index);
                    values.clear();
                    String faviconStr = bookMarkData.getFavIcon();
                    // Favicons travel as strings and are turned back into bytes. A null or empty
                    // string leaves the favicon column out of the insert.
                    if (!TextUtils.isEmpty(faviconStr))
                    {
                        byte[] blobFavIcon = Util.convertStringToBytes(faviconStr);
                        values.put("favicon", blobFavIcon);
                    }
                    values.put("label", bookMarkData.getTitle());
                    values.put("url", bookMarkData.getUrl());
                    // Setting isBookmark to 1 matches the flag that export filters on, so imported
                    // rows are exported again later.
                    values.put("isBookmark", 1);

                    operationList.add(ContentProviderOperation
                        .newInsert(BookmarkAndFeatureContentProvider.CONTENT_URI).withValues(values).build());
                }

                try
                {
                    ContentResolver resolver = Activity.getContentResolver(mActivity);
                    // All inserts go to the provider in one call. If it throws either caught
                    // exception, the home-page step is skipped and the task returns false.
                    resolver.applyBatch("com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider",
                        operationList);

                    if (mHomePage != null)
                    {
                        BookmarkPreferenceMapper homePageBookMarkData = mHomePage;

                        // Only the title and URL of the home page are passed on.
                        HomePageProviderHelper.insertOrUpdateHomePage(resolver, homePageBookMarkData.getTitle(),
                            homePageBookMarkData.getUrl(), null, false);
                    }

                    // True is reached only when both the batch and the home-page step finish
                    // without the caught exceptions.
                    return true;
                }
                catch (RemoteException e)
                {
                    Log.e(PreferenceImporterActivity.TAG, e.getLocalizedMessage());
                }
                catch (OperationApplicationException e)
                {
                    Log.e(PreferenceImporterActivity.TAG, e.getLocalizedMessage());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isImportSuccessfulStatus)
        {
            // Runs on the main thread with the result from doInBackground.
            mActivity.onPreferencesImported(isImportSuccessfulStatus);
        }

    }

    class ExportSettingsTask extends AsyncTask<Void, Void, Void>
    {
        private PreferenceExporterActivity mActivity;

        /**
         * The constructor is private, so only the enclosing exportPreferences creates this task.
         */
        private ExportSettingsTask(PreferenceExporterActivity activity)
        {
            mActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                exportPreferences();
            }
            catch (ParserConfigurationException | TransformerException e)
            {
                // The failure is only logged. onPostExecute still runs, so the activity is
                // notified with whatever fields were filled before the exception.
                Log.e(TAG, Log.getStackTraceString(e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Called whether or not exporting threw, and it carries no status.
            mActivity.onPreferenceExported();
        }

        private void exportPreferences() throws ParserConfigurationException, TransformerException
        {
            // Collect all the bookmarks and the home page.
            ContentResolver resolver = Activity.getContentResolver(mActivity);

            // Bookmarks are collected before the popup flag is read.
            exportBookmarks(resolver);

            exportPopupPreference();
        }

        private void exportBookmarks(ContentResolver resolver)
        {
            // A null cursor exports nothing and leaves the fields as they were.
            Cursor queryCursor = BookmarkProviderWrapper.getAllBookmarksAndHomepage(resolver);

            if (queryCursor != null)
            {
                while (queryCursor.moveToNext())
                {
                    int columnIndex = queryCursor.getColumnIndex("label");
                    String bookmarkTitle = queryCursor.getString(columnIndex);

                    columnIndex = queryCursor.getColumnIndex("url");
                    String bookmarkUrl = queryCursor.getString(columnIndex);

                    columnIndex = queryCursor.getColumnIndex("isHomePage");
                    // Flags are read as ints and compared as strings to "1", so any other value
                    // counts as unset. One row can be both home page and bookmark, and it then
                    // fills both fields.
                    String isHomePage = Integer.toString(queryCursor.getInt(columnIndex));

                    columnIndex = queryCursor.getColumnIndex("isBookmark");
                    String isBookMark = Integer.toString(queryCursor.getInt(columnIndex));

                    if (isHomePage.equals("1"))
                    {
                        BookmarkPreferenceMapper homePageBookMark = new BookmarkPreferenceMapper();
                        homePageBookMark.setTitle(bookmarkTitle);
                        homePageBookMark.setUrl(bookmarkUrl);
                        // Each later home-page row overwrites this, so the last one in cursor
                        // order wins.
                        mHomePage = homePageBookMark;
                    }

                    if (isBookMark.equals("1"))
                    {
                        columnIndex = queryCursor.getColumnIndex("favicon");
                        // The favicon is read only for bookmark rows. A null blob leaves it unset,
                        // and import then skips the column.
                        byte[] blobFavIcon = queryCursor.getBlob(columnIndex);

                        BookmarkPreferenceMapper bookmarkData = new BookmarkPreferenceMapper();
                        bookmarkData.setTitle(bookmarkTitle);
                        bookmarkData.setUrl(bookmarkUrl);

                        if (blobFavIcon != null)
                        {
                            String faviconStr = Util.convertBytesToString(blobFavIcon);
                            bookmarkData.setFavIcon(faviconStr);
                        }
                        mBookMarkList.add(bookmarkData);
                    }
                }

                // The cursor is closed only after every row has been read.
                queryCursor.close();
            }
        }

        private void exportPopupPreference()
        {
            // The popup flag comes from the application, not from the content provider.
            MobileBrowserApplication app = ((MobileBrowserApplication) MobileBrowserApplication
                .getCurrentApplicationContext());
            // Popup Preference
            mIsPopupEnabled = app.isPopupEnabled();
        }
    }
}
