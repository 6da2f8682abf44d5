/*
 * Loads an archived page by row id off the main thread and reports it to a callback on the main
 * thread. For pages not in MHTML form, the file content is also read in the background. A page
 * whose file cannot be read is therefore reported as a failure, as is a missing row.
 */
package com.pelvaro.browser.archive;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;

public class ArchiveRetreivalAsyncTask extends AsyncTask<Long, Void, ArchivedPageInfo>
{
	private final static String TAG = ArchiveRetreivalAsyncTask.class.getName();

	public interface IArchiveRetreivalCallback {
		void onRetreivalSuccess(ArchivedPageInfo archivedPageInfo);

		void onRetreivalFailed();
	}

	private Context mContext;
	private IArchiveRetreivalCallback mCallback;

	public ArchiveRetreivalAsyncTask(Context context, IArchiveRetreivalCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	@Override
	protected ArchivedPageInfo doInBackground(Long... params) {
		// Only the first id is used, so at least one must be passed to execute.
		long id = params[0];

		ArchivedPageInfo archivedPageInfo = ArchiveProviderHelper
				.getArchivedPage(citrix.android.content.Context.getContentResolver(mContext), id);
		if (archivedPageInfo != null && !archivedPageInfo
				.preLoadIfNotMimeHTML()) {
			Log.e(TAG, "Could not load saved Non MIME HTML page");
			archivedPageInfo = null;
		}
		return archivedPageInfo;
	}

	@Override
	protected void onPostExecute(ArchivedPageInfo archivedPageInfo) {
		// Without a callback, the result is dropped.
		if (mCallback != null) {
			if (archivedPageInfo == null) {
				mCallback.onRetreivalFailed();
			} else {
				mCallback.onRetreivalSuccess(archivedPageInfo);
			}
		}
	}
}
