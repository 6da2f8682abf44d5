package com.pelvaro.browser;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import citrix.android.content.Context;

import com.pelvaro.Log;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.downloads.DownloadManager;
import com.pelvaro.browser.tabs.TabsCache;

/**
 * Defines methods to clear state of  browser.
 *
 */

public class Cleanup {

    private static final String TAG = "com.pelvaro.browser.Cleanup";

    /**
     * Clears session wise cache of all the tabs
     *
     */
    public static void clearEntireCache() {
        TabsCache.instance().clearAllCache();
    }

    /**
     * Removes all cookies
     *
     */
    @SuppressLint("NewApi")
    public static void clearCookies() {

        final CookieManager cookieManager = CookieManager.getInstance();

        // When no cookies exist, both removals are skipped.
        if (cookieManager.hasCookies()) {

            // Remove persistent + session cookies
            // Pass null as callback since no completion notification is needed
            cookieManager.removeAllCookies(null);
            // Both removals are asynchronous. With a null callback, the caller cannot tell when
            // they have finished.
            cookieManager.removeSessionCookies(null);
        }
    }

    /**
     * Removes form data from Web View db
     */
    public static void clearFormData() {

        // Uses the application context, so the same WebView database is cleared whichever screen
        // calls this.
        final WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(MobileBrowserApplication.getCurrentApplicationContext());

        if (webViewDatabase.hasFormData()) {
            webViewDatabase.clearFormData();
        }
    }

    /**
     * Currently does nothing
     */
    public static void clearHistory() {
    }

    /**
     * Removes history of all tabs and the auto suggest history
     */

    public static void clearEntireHistory(final ContentResolver contentResolver) {

        // Remove session based history
        TabsCache.instance().clearAllHistory();

        // Remove auto suggest from history db
        if (contentResolver != null) {
            // The delete runs on a background thread and its row count is ignored. With a null
            // resolver only this step is skipped; tab history is still cleared.
            new Cleanup.AutoSuggestHistoryDeleter(contentResolver).execute();
        }
    }

    static class AutoSuggestHistoryDeleter extends AsyncTask<Void, Void, Integer> {

        private ContentResolver mContentResolver;

        public AutoSuggestHistoryDeleter(ContentResolver contentResolver) {
            mContentResolver = contentResolver;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return BookmarkProviderWrapper.deleteAutoSuggest(mContentResolver);
        }
    }

    /**
     * Removes form data for web view as well as current tab
     *
     */
    public static void clearEntireFormData() {

        // This will clear the native webview form data.
        clearFormData();

        // This will clear the On Device plus in memory credentials.
        clearPasswords(false);

        TabsCache.instance().clearAllFormData();
    }

    /**
     * Removes complete data - session + on device
     *
     */
    public static void clearEntireData(final ContentResolver contentResolver) {
        // Remove session + web view data
        clearEntireCache();

        // Remove session + web view data
        clearEntireFormData();

        // clearEntireFormData above already queued clearPasswords(false), so this queues a second
        // identical run.
        clearPasswords(false);

        // Remove session + on device
        clearEntireHistory(contentResolver);

        // Runs after the cache, form data and history steps, so every per-tab clear happens before
        // the full data wipe.
        TabsCache.instance().clearAllData();

        Cleanup.clearCookies();

        //Also remove Client side Databases data
        Cleanup.clearDatabases();
    }

    /**
     * Removes session and on device authentication passwords
     */
    public static void clearPasswords(final boolean clearOnlyDataSyncedFromClient) {

        // WebViewDatabase work is moved to the main thread. From a background thread it is only
        // posted, so the passwords may still exist when this method returns.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(MobileBrowserApplication.getCurrentApplicationContext());
                if (webViewDatabase.hasHttpAuthUsernamePassword()) {
                    webViewDatabase.clearHttpAuthUsernamePassword();
                }

                // The in memory credentials are kept when only the synced data is to be cleared.
                if (!clearOnlyDataSyncedFromClient) {
                    WebViewClientBase.clearCredentials();

                    // Also remove credentials of all old downloads
                    DownloadManager.clearCredentials(Context.getContentResolver(MobileBrowserApplication.getCurrentApplicationContext()));
                }

                Log.d(TAG, "clearing webview cached password");
            }
        });
    }

    /**
     * Executes the runnable on ui thread
     *
     */
    public static void runOnUiThread(final Runnable runnable) {
        // On the main thread the runnable runs at once. Otherwise it is queued behind pending
        // main-thread messages.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     *  Removes session + persistent client side dbs
     */
    public static void clearDatabases() {
          final WebStorage webStorage = WebStorage.getInstance();
          // Clears Web Storage data for all origins.
          webStorage.deleteAllData();
    }

    /**
     * Removes all location access data
     *
     */
    public static void clearLocationAccess() {
        GeolocationPermissions.getInstance().clearAll();
    }
}
