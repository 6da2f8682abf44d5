package com.pelvaro.browser.downloadsui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvaro.browser.BaseActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.downloads.Downloads;

/**
 * The downloads of the browser, newest first, each with its file name and state; the list follows
 * the download provider while it is shown.
 */
public class DownloadList extends BaseActivity
{
	private SimpleCursorAdapter mAdapter;
	private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			refresh();
		}
	};

	@Override
	protected void ctx_onCreate(Bundle savedInstanceState) {
		super.ctx_onCreate(savedInstanceState);
		setContentView(R.layout.download_list);
		setTitle(R.string.strDownloads);
		ListView list = (ListView) findViewById(R.id.download_list);
		list.setEmptyView(findViewById(R.id.empty));
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] {Downloads.Impl.COLUMN_TITLE, Downloads.Impl.COLUMN_STATUS},
				new int[] {android.R.id.text1, android.R.id.text2}, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (!Downloads.Impl.COLUMN_STATUS.equals(cursor.getColumnName(columnIndex))) {
					return false;
				}
				((TextView) view).setText(getStatusText(view.getContext(), cursor.getInt(columnIndex)));
				return true;
			}
		});
		list.setAdapter(mAdapter);
	}

	@Override
	protected void ctx_onResume() {
		super.ctx_onResume();
		getContentResolver().registerContentObserver(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, true, mObserver);
		refresh();
	}

	@Override
	protected void ctx_onPause() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.ctx_onPause();
	}

	@Override
	protected void ctx_onDestroy() {
		mAdapter.changeCursor(null);
		super.ctx_onDestroy();
	}

	static String getStatusText(Context context, int status) {
		if (Downloads.Impl.isStatusSuccess(status)) {
			return context.getString(R.string.download_success);
		} else if (Downloads.Impl.isStatusError(status)) {
			return context.getString(R.string.downloadFailed);
		}
		return context.getString(R.string.download_running);
	}

	private void refresh() {
		mAdapter.changeCursor(getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
				new String[] {Downloads.Impl._ID, Downloads.Impl.COLUMN_TITLE, Downloads.Impl.COLUMN_STATUS},
				null, null, Downloads.Impl._ID + " DESC"));
	}
}
