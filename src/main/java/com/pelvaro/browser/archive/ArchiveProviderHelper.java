/*
 * Keeps offline page archives as rows of the bookmark table, marked by isArchived and pointing at
 * a file through archiveLocation. Single lookups by url or id read one row into ArchivedPageInfo.
 * Archiving updates the row for a url or inserts one, and removing deletes the file and clears
 * both columns. Bulk cleanup runs through the content resolver, directly on a SQLiteDatabase, or
 * over the private "offline" directory.
 */
package com.pelvaro.browser.archive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.BookmarkItem;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

import java.io.File;

public class ArchiveProviderHelper
{
	private static final String TAG = "ArchiveProviderHelper";

	/**
	 * Returns the first row with isArchived = 1 whose url equals the trimmed url, or null when
	 * none matches. The cursor is closed on every path.
	 */
	public static ArchivedPageInfo getArchivedPage(final ContentResolver cr, String url) {
		ArchivedPageInfo archivedPageInfo = null;
		String where = "(isArchived = ? AND url= ? )";
		String[] selectionArgs = new String[] {"1", url.trim()};

		Cursor c = null;
		try {
			c = citrix.android.content.ContentResolver.query(cr, BookmarkAndFeatureContentProvider.CONTENT_URI,
					BookmarkAndFeatureContentProvider.ArchivesProjection, where, selectionArgs, null);
			if (c != null) {
				if (c.moveToFirst()) {
					archivedPageInfo = new ArchivedPageInfo(c);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return archivedPageInfo;
	}

	/**
	 * Matches on the row id alone without checking isArchived, so a row that is not archived still
	 * yields an ArchivedPageInfo. Returns null when no row has this id.
	 */
	public static ArchivedPageInfo getArchivedPage(final ContentResolver cr, long id) {
		ArchivedPageInfo archivedPageInfo = null;
		String where = BaseColumns._ID + "=?";
		String[] selectionArgs = new String[] {String.valueOf(id)};

		Cursor c = null;
		try {
			c = citrix.android.content.ContentResolver.query(cr, BookmarkAndFeatureContentProvider.CONTENT_URI,
					BookmarkAndFeatureContentProvider.ArchivesProjection, where, selectionArgs, null);
			if (c != null) {
				if (c.moveToFirst()) {
					archivedPageInfo = new ArchivedPageInfo(c);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return archivedPageInfo;
	}

	public static Boolean updateOnArchive(final ContentResolver cr, final String label, final String url,
			final byte[] favIcon, final String archiveLocation) {

		Boolean updatedEntry = true;

		// Reuses any existing row for this url, so archiving marks that row instead of adding a
		// second one.
		BookmarkItem item = BookmarkProviderWrapper.getUrlItem(cr, url);

		final ContentValues values = new ContentValues();
		if (label != null) {
			values.put("label", label.trim());
		}
		if (favIcon != null) {
			values.put("favicon", favIcon);
		}

		values.put("url", url.trim());
		values.put("isArchived", 1);
		values.put("archiveLocation", archiveLocation);

		// An update counts as success when at least one row changed. An insert counts when the Uri
		// is non-null and its last segment is not "-1".
		if (item != null) {
			updatedEntry = (BookmarkProviderWrapper.updateBookmark(cr, item.getId(), values) > 0);
		} else {
			Uri insertedUri = BookmarkProviderWrapper.insertBookmark(cr, values);
			updatedEntry = (insertedUri != null && !"-1".equals(insertedUri.getLastPathSegment()));
		}
		return updatedEntry;
	}

	public static int removeArchive(final ContentResolver cr, final long id) {
		int count = 0;

		// The row is read first so that the file path is known before the column is blanked.
		ArchivedPageInfo archivedPageInfo = getArchivedPage(cr, id);
		if (archivedPageInfo != null) {
			String archiveLocation = archivedPageInfo.getArchiveLocation();

			if (!TextUtils.isEmpty(archiveLocation)) {
				File file = new File(archiveLocation);
				// A missing file is not treated as an error. A failed delete of an existing file
				// is only logged, and the row is still updated.
				if (file.exists() && !file.delete()) {
					Log.e(TAG, "Failed to delete file : " + archiveLocation);
				}

			}

			final ContentValues values = new ContentValues();
			values.put("isArchived", 0);
			values.put("archiveLocation", "");
			// Returns the number of rows updated, which is 0 when no row has this id.
			count = BookmarkProviderWrapper.updateBookmark(cr, id, values);
		}

		return count;
	}

	/**
	 * Deletes all of the archived web pages
	 *
	 * @param resolver the content resolver to use
	 */
	public static void deleteArchives(ContentResolver resolver) {
		String[] projection = {"archiveLocation"};
		String where = "isArchived=?";
		String[] selectionArgs = {"1"};

		Cursor cursor = citrix.android.content.ContentResolver.query(resolver, BookmarkAndFeatureContentProvider.CONTENT_URI, projection, where,
				selectionArgs, null);
		if (cursor != null) {
			try {
				// Deletes the file of each archived row in turn. A failure is logged and the loop
				// goes on to the next row.
				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex("archiveLocation"));
					File archive = new File(path);
					if (!archive.delete()) {
						Log.w(TAG, "Failed to delete archive file: " + path);
					}
				}
			} finally {
				cursor.close();
			}
		}
	}

	public static int deleteArchivesFromDb(SQLiteDatabase db) {
		int rows = 0;

		Log.d(TAG, "Deleting offline pages from db");
		// The order matters. Rows that exist only as archives are deleted first, and the flag is
		// then cleared on the rows that remain. In reverse, no row would still match isArchived =
		// 1. For example, 3 archive-only rows plus 2 archived bookmarks give 3 deleted plus 2
		// updated, for 5.
		rows += deleteArchivesOnly(db);
		rows += unsetArchives(db);

		return rows;
	}

	@VisibleForTesting
	static int deleteArchivesOnly(ContentResolver resolver) {
		return citrix.android.content.ContentResolver
				.delete(resolver, BookmarkAndFeatureContentProvider.CONTENT_URI, null, null);
	}

	public static int deleteArchivesOnly(SQLiteDatabase database) {
		// Deletes a row only when it is neither a bookmark nor a home page, so those entries
		// survive with their archive flag cleared later.
		String where = "(isArchived = ? AND "
				+ "isBookmark= ? AND "
				+ "isHomePage = ? )";
		String[] selectionArgs = new String[] {"1", "0", "0"};

		return database.delete("BOOKMARK", where, selectionArgs);
	}

	public static int unsetArchives(SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("isArchived", "0");

		String where = "isArchived = ?";
		String[] selectionArgs = new String[] {"1"};

		return database.update("BOOKMARK", values, where,
				selectionArgs);
	}

	public static boolean deleteArchiveFiles(Context context) {
		boolean success = true;

		Log.d(TAG, "Deleting offline pages from app storage");
		File dir = citrix.android.content.Context.getDir(context, "offline", Context.MODE_PRIVATE);
		if (dir.isDirectory()) {
			String[] files = dir.list();
			// Each file is deleted separately because File.delete removes only empty directories.
			// Failures are logged and the loop continues.
			for (String filename : files) {
				File archive = new File(dir, filename);
				if (!archive.delete()) {
					Log.w(TAG, "Failed to delete archive file for : " + filename);
				}
			}
		}
		// The result reflects only the removal of the directory itself, which fails if any file
		// was left inside.
		success = dir.delete();
		return success;
	}
}
