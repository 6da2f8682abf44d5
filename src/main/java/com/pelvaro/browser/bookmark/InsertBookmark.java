/*
 * Inserts one bookmark through the bookmark provider off the main thread and reports the outcome.
 * doInBackground uses only the values given to the constructor and ignores its own arguments. For
 * bookmarks only, onPostExecute then calls the optional callback, sends an analytics event and
 * shows a toast.
 */
package com.pelvaro.browser.bookmark;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

public class InsertBookmark extends AsyncTask<String, Void, Boolean> {
    final String TAG = InsertBookmark.class.getName();
    private Context mContext = null;
    private String mLabel = null;
    private String mURL = null;
    private byte[] mFavIcon = null;
    private boolean mIsBookMark = false;
    private AddBookmarkDialogFragment.IBookMarkUpdateCallbacks mCallback = null;

    /**
     * This constructor leaves the callback null, so a successful insert notifies no listener.
     */
    public InsertBookmark(Context aContext, String aStrLabel, String aStrURL, byte[] aByteFavIcon, boolean aIsBookMark){
        mContext  = aContext;
        mLabel    = aStrLabel;
        mURL      = aStrURL;
        mFavIcon  = aByteFavIcon;
        mIsBookMark = aIsBookMark;
    }

    public InsertBookmark(Context aContext, String aStrLabel, String aStrURL,
                            byte[] aByteFavIcon, boolean aIsBookMark, AddBookmarkDialogFragment.IBookMarkUpdateCallbacks callback){
        mContext  = aContext;
        mLabel    = aStrLabel;
        mURL      = aStrURL;
        mFavIcon  = aByteFavIcon;
        mIsBookMark = aIsBookMark;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on a background thread. The result is whatever the provider wrapper returns for the
     * insert.
     */
    protected Boolean doInBackground(String... urls) {
        Log.d(TAG, "doInBackground");
        return BookmarkProviderWrapper.insertBookmark(citrix.android.content.Context.getContentResolver(mContext), mLabel, mURL, mFavIcon, mIsBookMark);
    }

    protected void onPostExecute(Boolean result) {
        // A null result is logged as false and is treated as a failure below.
        Log.d(TAG, "onPostExecute - result : " + ((result != null && result == true)?"true":"false"));

        // When mIsBookMark is false, nothing is reported, whatever the result.
        if(mIsBookMark) {
            if(result != null && result == true){

                // The callback runs on the main thread, before the analytics event and the toast.
                if(mCallback != null){
                    mCallback.onItemAdded();
                }
                AnalyticsHelper.sendEvent("WebViewEvents", "BookMarkEvent",
                        "ItemInserted", -1, mContext);
                UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext), R.string.bookmark_added);
            }
            else{
                // On failure the toast is shown before the analytics event is sent, the reverse of
                // the success order.
                UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext), R.string.bookmark_failed);
                AnalyticsHelper.sendEvent("WebViewEvents", "BookMarkEvent",
                        "Failure", -1, mContext);
            }
        }
    }
}
