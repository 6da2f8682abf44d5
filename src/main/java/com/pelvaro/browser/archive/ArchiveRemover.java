package com.pelvaro.browser.archive;

import android.content.Context;

import com.pelvaro.browser.analytics.AnalyticsHelper;

/**
 * A Runnable to be run in the background to remove a stored web archive
 */
public class ArchiveRemover implements Runnable
{
	private Context mContext;
	private long mId;

	/**
	 * Constructs a web archive remover for the bookmark with the given id.
	 */
	public ArchiveRemover(Context context, long id) {
		mContext = context;
		mId = id;
	}

	/**
	 * The row is kept and only unflagged, so Failure means no row had this id or the update
	 * changed nothing.
	 */
	@Override
	public void run() {
		// Remove the archive from the database
		int rowsDeleted = ArchiveProviderHelper.removeArchive(citrix.android.content.Context.getContentResolver(mContext), mId);
		AnalyticsHelper.sendEvent("OfflinePagesEvents", "DeleteOfflinePage",
				(rowsDeleted > 0) ? "Success" : "Failure", -1, mContext);
	}
}
