/*
 * A content provider that serves two SQLite tables, BOOKMARK and Feature, under one authority. A
 * UriMatcher maps each path to a table and an optional row id. Every operation first matches the
 * URI and takes a writable database from the helper that ctx_onCreate builds, so ctx_onCreate must
 * run first. Writes then notify the resolver, and query cursors watch the same URI. For row-id
 * URIs the id is put at the front of selectionArgs so that it binds to the leading "_id=?"
 * placeholder. A bookmark insert that fails falls back to updating an existing non-bookmark row
 * that has the same url.
 */
package com.pelvaro.browser.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import citrixSuper.android.content.ContentProvider;

import com.pelvaro.browser.database.BookmarkAndFeatureDatabaseHelper;
import com.pelvaro.browser.mvpn.MvpnInitializer;

import java.util.Arrays;
import java.util.HashSet;

public class BookmarkAndFeatureContentProvider extends ContentProvider {
	private BookmarkAndFeatureDatabaseHelper mDBHelper;
	// used for the UriMatcher
	private static final int Bookmark = 10;
	/**
	 * The match codes only need to be distinct from each other and from NO_MATCH.
	 */
	private static final int Bookmark_ID = 20;
	private static final int Feature = 30;
	private static final int Feature_ID = 40;

	/**
	 * Read from the query string by ctx_query and used as the SQL LIMIT, so ".../BOOKMARK?limit=5"
	 * returns at most five rows.
	 */
	public static final String PARAM_LIMIT = "limit";

	public static final String AUTHORITY = "com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider";
	public static final String BASE_PATH = "BOOKMARK";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/**
	 * Has the same form as ctx_insert's result when the id stays -1, which lets callers detect a
	 * bookmark that could not be added.
	 */
	public static final Uri ALREADY_EXISTS_URI = Uri.parse(BASE_PATH + "/"
			+ "-1");

	/**
	 * Every column in these projections is in the checkColumns list, so they pass validation.
	 */
	public static final String[] BookmarksProjection = new String[] { "_id",
			"favicon", "image", "label",
			"url", "isFolder", "isPolicyBookmark" };

	public static final String[] ArchivesProjection = new String[] { "_id",
			"favicon", "image", "label",
			"url", "isFolder", "isPolicyBookmark",
			"archiveLocation"};

	public static final String[] BookmarksCheckProjection = new String[] { "_id",
			"isBookmark" };

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// "#" matches only numeric segments, so BOOKMARK/12 gives Bookmark_ID while the literal
		// BOOKMARK/feature gives Feature.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, Bookmark);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", Bookmark_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/feature", Feature);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/feature/#", Feature_ID);
	}

	@Override
	public boolean ctx_onCreate() {
		Context onCreateContext = citrix.android.content.ContentProvider.getContext(this);
		// The initializer runs before the database helper is created with the same context.
		MvpnInitializer.initialize(onCreateContext);
		mDBHelper = new BookmarkAndFeatureDatabaseHelper(onCreateContext);
		return false;
	}

	@Override
	public Cursor ctx_query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Make sure that the projected columns are among those we support
		checkColumns(projection);
		// Null when the parameter is absent, and then no limit is applied.
		String limit = uri.getQueryParameter(PARAM_LIMIT);

		int uri_type = sURIMatcher.match(uri);
		// The table and column we are going to be querying
		String table = null;
		switch (uri_type) {

		case Bookmark:
			table = "BOOKMARK";
			break;

		case Bookmark_ID:
			table = "BOOKMARK";

			// For BOOKMARK/7 with selection "label=?" and args ["x"], the args become ["7","x"],
			// because the appended "_id=?" comes ahead of the caller's selection in the WHERE
			// clause.
			String id = uri.getLastPathSegment();

			// insert the value to beginning of selectionArgs
			selectionArgs = insertSelectionArgAtBeginning(selectionArgs, id);

			queryBuilder.appendWhere("_id" + "=?");

			break;

		case Feature:
			table = "Feature";
			break;

		case Feature_ID:
			table = "Feature";

			id = uri.getLastPathSegment();

			// insert the value to beginning of selectionArgs
			selectionArgs = insertSelectionArgAtBeginning(selectionArgs, id);

			queryBuilder.appendWhere("_id" + "=?");
			break;

		default:
			// Unmatched URIs, including any other path under the authority, are rejected.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		queryBuilder.setTables(table);
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder, limit);

		// Cursor observers are told to re-read when insert, delete or update call notifyChange on
		// this URI.
		if (cursor != null) {
			cursor.setNotificationUri(citrix.android.content.Context.getContentResolver(
					citrix.android.content.ContentProvider.getContext(this)), uri);
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri ctx_insert(Uri uri, ContentValues values) {
		long id = 0;

		int uri_type = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDBHelper.getWritableDatabase();

		switch (uri_type) {

		case Bookmark:
			// insert returns -1 when the row could not be inserted
			id = sqlDB.insert("BOOKMARK", null, values);
			//check if same entry had entry as non-bookmark before		
			if(id == -1){
				String[] whereargs = new String[] {values.getAsString("url")};
				String[] projection = new String[] {"isBookmark", "_id"};

				Cursor c = query(uri, projection, "url" + " = ?", whereargs, null);
				if(c != null){
					// Only the first matching row is examined.
					c.moveToFirst();
					if(c.getCount() > 0){
						// The new values replace the row and its _id is reused only if the row is
						// not yet a bookmark. Otherwise id stays -1.
						if(c.getInt((c.getColumnIndex("isBookmark"))) == 0){
							if (update(uri, values, "_id" + " = " + c.getInt((c.getColumnIndex("_id"))), null) > 0)
								id = c.getInt(c.getColumnIndex("_id"));
						}
					}
				c.close();
				}
			}
			break;

		case Feature:
			id = sqlDB.insert("Feature", null, values);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// This notification is sent whether or not a row was written.
		citrix.android.content.Context
				.getContentResolver(citrix.android.content.ContentProvider.getContext(this)).notifyChange(uri,
						null);
		return Uri.parse(BASE_PATH + "/" + id);
	}

	@Override
	public int ctx_delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;

		int uri_type = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDBHelper.getWritableDatabase();

		switch (uri_type) {

		case Bookmark:
			rowsDeleted = sqlDB.delete("BOOKMARK", selection,
					selectionArgs);
			break;

		case Bookmark_ID:

			String id = uri.getLastPathSegment();

			// With no extra selection, only the row with the URI's id is deleted.
			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("BOOKMARK",
						"_id" + "=?", new String[] { id });
			else {
				// For BOOKMARK/3 with selection "isFolder=?" and args ["1"], this runs "_id=? and
				// isFolder=?" with ["3","1"].
				selectionArgs = insertSelectionArgAtBeginning(selectionArgs, id);
				rowsDeleted = sqlDB.delete("BOOKMARK",
						"_id" + "=? and " + selection,
						selectionArgs);
			}

			break;

		case Feature:

			rowsDeleted = sqlDB.delete("Feature", selection,
					selectionArgs);
			break;

		case Feature_ID:
			id = uri.getLastPathSegment();

			if (TextUtils.isEmpty(selection))
				rowsDeleted = sqlDB.delete("Feature",
						"_id" + "=?", new String[] { id });
			else {
				selectionArgs = insertSelectionArgAtBeginning(selectionArgs, id);

				rowsDeleted = sqlDB.delete("Feature",
						"_id" + "=? and " + selection,
						selectionArgs);
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		citrix.android.content.Context
				.getContentResolver(citrix.android.content.ContentProvider.getContext(this)).notifyChange(uri,
						null);
		return rowsDeleted;
	}

	@Override
	public int ctx_update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsUpdated = 0;

		int uri_type = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = mDBHelper.getWritableDatabase();

		switch (uri_type) {

		case Bookmark:

			// CONFLICT_IGNORE skips a row whose change would break a constraint instead of
			// throwing, so that row is not counted.
			rowsUpdated = sqlDB.updateWithOnConflict(
					"BOOKMARK", values, selection,
					selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
			break;

		case Bookmark_ID:

			String id = uri.getLastPathSegment();

			// The same id-first argument order as in ctx_delete is used here.
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.updateWithOnConflict(
						"BOOKMARK", values,
						"_id" + "=?", new String[] { id },
						SQLiteDatabase.CONFLICT_IGNORE);
			} else {
				selectionArgs = insertSelectionArgAtBeginning(selectionArgs, id);

				rowsUpdated = sqlDB.updateWithOnConflict(
						"BOOKMARK", values,
						"_id" + "=? and " + selection,
						selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
			}

			break;

		case Feature:

			rowsUpdated = sqlDB.updateWithOnConflict(
					"Feature", values, selection,
					selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
			break;

		case Feature_ID:
			id = uri.getLastPathSegment();

			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.updateWithOnConflict(
						"Feature", values,
						"_id" + "=?", new String[] { id },
						SQLiteDatabase.CONFLICT_IGNORE);
			} else {
				selectionArgs = insertSelectionArgAtBeginning(selectionArgs, id);

				rowsUpdated = sqlDB.updateWithOnConflict(
						"Feature", values,
						"_id" + "=? and " + selection,
						selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
			}

			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		citrix.android.content.Context
				.getContentResolver(citrix.android.content.ContentProvider.getContext(this)).notifyChange(uri,
						null);
		return rowsUpdated;
	}

	/**
	 * Checks whether the columns are present in the provides columns list.
	 *
	 * @param projection
	 *            Column array
	 */
	private void checkColumns(String[] projection) {
		// Holds the columns of both tables. "_id" appears twice, but the set below drops the
		// duplicate.
		String[] available = { "favicon",
				"_id", "image",
				"label", "url",
				"isBookmark", "isFolder",
				"immediateParent", "isPolicyBookmark",
				"isHomePage", "isArchived",
				"archiveLocation", "_id",
				"flags", "feature_name",
				"value" };
		// A null projection requests all columns and skips the check.
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(
					Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(
					Arrays.asList(available));
			// Check if all columns which are requested are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException(
						"Unknown columns in projection");
			}
		}
	}

	//insert string value at zeroth position of given array and returns result array
	private String[] insertSelectionArgAtBeginning(String[]existing, String toAdd){
		// With no existing arguments, the result is just the id.
		if(existing == null || existing.length == 0){
			return new String[] {toAdd};
		}
		String[] newArgs = new String[existing.length + 1];
		newArgs[0] = toAdd;
		// Shifts the caller's arguments up one place, so ["x"] with "7" becomes ["7","x"].
		System.arraycopy(existing, 0, newArgs, 1, existing.length);
		return newArgs;
	}
}
