/*
 * Runnable that removes one bookmark row by id through the provider wrapper, then reports the
 * result as a Success or Failure analytics event. CustomListFragment runs it on a new thread.
 */
package com.pelvaro.browser.bookmark;

import android.content.Context;

import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

public class DeleteBookmark implements Runnable {

    private long mId;
    private Context mContext;

    public DeleteBookmark(final Context context, final long id) {
        mContext = context;
        mId = id;
    }

    @Override
    public void run() {
        boolean success = BookmarkProviderWrapper.removeBookMarkFromItem(citrix.android.content.Context.getContentResolver(mContext), mId);
        final String successString = (success) ? "Success" : "Failure";
        AnalyticsHelper.sendEvent("BookMarkEvents", "BookMarkDeleted", successString, -1, mContext);
    }
}
