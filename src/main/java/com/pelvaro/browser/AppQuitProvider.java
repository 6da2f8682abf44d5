/*
 * Content provider that keeps no data: delete and update report zero rows, insert, query and
 * getType return null, and ctx_onCreate returns false. Any caller that reaches it gets these fixed
 * replies.
 */
package com.pelvaro.browser;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import citrixSuper.android.content.ContentProvider;

public class AppQuitProvider extends ContentProvider {
	@Override
	public int ctx_delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri ctx_insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean ctx_onCreate() {
		return false;
	}

	@Override
	public Cursor ctx_query(Uri uri,
			String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int ctx_update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
