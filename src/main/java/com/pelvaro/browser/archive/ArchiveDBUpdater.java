/*
 * Checks a saved offline page file in the background and, if it passes, records it in the bookmark
 * store as archived; a file that fails the check is deleted instead. doInBackground runs the check
 * and the store write, and onPostExecute reports the outcome on the main thread with an analytics
 * event and a toast. Only files ending in ".mhtml" are checked, and other files go straight to the
 * store write.
 */
package com.pelvaro.browser.archive;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ArchiveDBUpdater extends AsyncTask<String, Void, Boolean>
{
	private static final String TAG = "ArchiveDBUpdater";
	private String mLabel;
	private String mURL;
	private Context mContext;
	private byte[] mFavIcon;
	String mArchiveFileLocation;
	boolean mIsBookMark = false;

	public ArchiveDBUpdater(Context context, String label, String url, byte[] favIcon, String archiveFileLocation) {
		mContext = context;
		mLabel = label;
		mURL = url;
		mFavIcon = favIcon;
		mArchiveFileLocation = archiveFileLocation;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// The store update runs only for a valid file, so a true result means both the check and
		// the write succeeded.
		Boolean success = checkValidityofMHTML();
		if (success) {
			success = ArchiveProviderHelper.updateOnArchive(citrix.android.content.Context.getContentResolver(mContext),
					mLabel, mURL, mFavIcon, mArchiveFileLocation);
		} else {
			// Clean up the file if its corrupted
			File corruptArchive = new File(mArchiveFileLocation);
			if (corruptArchive.exists() && !corruptArchive.delete()) {
				Log.e(TAG, "Failed to delete file : " + mArchiveFileLocation);
			}
		}
		return success;
	}

	/**
	 * Scans to the first line beginning with "--" and marks the file invalid when that line also
	 * ends with "--" and nothing follows it. For example, a file whose first such line is "--b--"
	 * followed by end of file fails, while "--b" followed by more content passes. A file with no
	 * such line passes, and any read error fails.
	 */
	private boolean checkValidityofMHTML() {
		boolean isValid = true;
		if (mArchiveFileLocation.endsWith(".mhtml")) {
			File archiveFile = new File(mArchiveFileLocation);
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(archiveFile)));
				String line = reader.readLine();
				while (line != null) {
					if (line.startsWith("--")) {
						// This readLine consumes the next line only to test for end of file; the
						// loop stops after this first marker line either way.
						if (line.endsWith("--") && reader.readLine() == null) {
							isValid = false;
							Log.e(TAG, "Invalid Archived File");
						}
						break;
					}
					line = reader.readLine();
				}
			} catch (IOException e) {
				isValid = false;
				Log.e(TAG, Log.getStackTraceString(e));
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
		}
		return isValid;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null result counts as failure.
		boolean success = (result != null && result);
		int toastId = R.string.set_web_archive_failed;
		if (success) {
			toastId = R.string.web_page_archived;
			AnalyticsHelper
					.sendEvent("WebViewEvents", "OfflinePageSaved", "Success", -1, mContext);
		} else {
			AnalyticsHelper
					.sendEvent("WebViewEvents", "OfflinePageSaved", "Failure", -1, mContext);
		}
		UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext), toastId);
	}
}
