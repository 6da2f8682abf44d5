/*
 * Holds one bookmark-store row together with its archive file path, and can read non-MHTML archive
 * files into memory. preLoadIfNotMimeHTML must succeed before getWebArchiveAsString returns the
 * content. Until then, and for every MHTML file, it returns null.
 */
package com.pelvaro.browser.archive;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.BookmarkItem;
import com.pelvaro.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * class responsible for holding archived page information
 */
public class ArchivedPageInfo extends BookmarkItem
{
	private final static String TAG = "ArchivedPageInfo";
	private String mPreLoadedWebArchiveString;
	// Absolute path to the file
	private String mArchiveLocation;

	public ArchivedPageInfo(Cursor cursor) {
		super(cursor);
		// The cursor must have an archiveLocation column.
		mArchiveLocation = cursor.getString(cursor.getColumnIndex("archiveLocation"));
	}

	public String getArchiveLocation() {
		return mArchiveLocation;
	}

	/**
	 * The result depends on the path suffix alone: "/x/page.mhtml" counts, while "/x/page.html" or
	 * an empty path does not.
	 */
	public boolean isMIMEHTMLFormat() {
		return !TextUtils.isEmpty(mArchiveLocation) && mArchiveLocation.endsWith(".mhtml");
	}

	/**
	 * Returns true without reading anything for MHTML paths. An empty path is treated as a
	 * non-MHTML file, fails with FileNotFoundException and returns false.
	 */
	public boolean preLoadIfNotMimeHTML() {
		if (!isMIMEHTMLFormat()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(new File(mArchiveLocation));
				mPreLoadedWebArchiveString = IOUtils.toString(is);
			} catch (FileNotFoundException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return false;
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				return false;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
		}
		return true;
	}

	public String getWebArchiveAsString() {
		return mPreLoadedWebArchiveString;
	}
}
