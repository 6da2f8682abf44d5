/*
 * Runs a bookmark row update off the UI thread through BookmarkProviderWrapper.updateBookmark,
 * then reports the outcome on the UI thread. A positive result calls the optional callback, sends
 * an "ItemUpdated" analytics event and shows a success toast; anything else sends "Failure" and
 * shows a failure toast. The id and values come only from the constructor, and arguments passed to
 * execute are ignored.
 */
package com.pelvaro.browser.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

public class UpdateBookMark extends AsyncTask<String, Void, Integer> {

	final String TAG = UpdateBookMark.class.getName();

	private Context mContext = null;
	private long mId = -1;
	private ContentValues mValues = null;
	/**
	 * Stays null when the three-argument constructor is used, which is why onPostExecute checks it
	 * before calling.
	 */
	private AddBookmarkDialogFragment.IBookMarkUpdateCallbacks mCallback = null;

	public UpdateBookMark(Context context, long id, ContentValues values) {
		mContext = context;
		mId = id;
		mValues = values;
	}

	public UpdateBookMark(Context context, long id, ContentValues values,
			AddBookmarkDialogFragment.IBookMarkUpdateCallbacks callback) {
		mContext = context;
		mId = id;
		mValues = values;
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		Log.d(TAG, "doInBackground");
		// The returned Integer is treated below as the number of rows changed.
		return BookmarkProviderWrapper.updateBookmark(citrix.android.content.Context
				.getContentResolver(mContext), mId, mValues);
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, "onPostExecute - result" + result);
		int toastMessage;

		// The callback runs before the toast, and only when at least one row changed.
		if ((mCallback != null) && (result > 0))
			mCallback.onItemUpdated();

		// Any result of zero or less, such as 0 when no row has mId, takes the failure branch.
		if (result > 0) {
			toastMessage = R.string.bookmark_updated;
			Log.i(TAG, "Favorite updated");
			AnalyticsHelper.sendEvent(
					"WebViewEvents",
					"BookMarkEvent",
					"ItemUpdated", -1, mContext);
		} else {
			toastMessage = R.string.bookmark_update_failed;
			Log.e(TAG, "Could not update favorite");
			AnalyticsHelper.sendEvent(
					"WebViewEvents",
					"BookMarkEvent",
					"Failure", -1, mContext);
		}
		UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext),
				toastMessage);
	}
}
