/*
 * Shows the bookmark provider's rows flagged as archived, sorted by label, in a cursor-backed list
 * that is requeried on every resume and after each confirmed deletion. Row ids from the cursor are
 * what the tap and long-press handlers pass on to WebViewActivity and ArchiveRemover. The adapter
 * holds the current cursor until the activity is destroyed.
 */
package com.pelvaro.browser.archive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pelvaro.browser.BaseActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.database.BookmarkTable;

/**
 * The saved (offline) pages. A tap opens the page in the browser by its row id; a long press
 * offers to delete it.
 */
public class WebArchivesActivity extends BaseActivity
{
	private SimpleCursorAdapter mAdapter;

	@Override
	protected void ctx_onCreate(Bundle savedInstanceState) {
		super.ctx_onCreate(savedInstanceState);
		setContentView(R.layout.webarchives);
		setTitle(R.string.strOfflinePages);
		ListView list = (ListView) findViewById(R.id.archive_list);
		// The empty view is shown whenever the adapter has no rows, including before the first
		// refresh supplies a cursor.
		list.setEmptyView(findViewById(R.id.empty));
		// The adapter starts with no cursor, and flags 0 means it neither requeries nor observes
		// the provider, which is why refresh() is called explicitly on resume and after deletion.
		mAdapter = new SimpleCursorAdapter(this, R.layout.listviewbookmark, null,
				new String[] {BookmarkTable.COLUMN_LABEL, BookmarkTable.COLUMN_URL},
				new int[] {R.id.BookmarkRow_Title, R.id.BookmarkRow_Url}, 0);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(WebArchivesActivity.this, WebViewActivity.class);
				// id is the adapter's item id for the tapped row, taken from the id column
				// projected in refresh().
				intent.putExtra(WebViewActivity.LOAD_ARCHIVE_FROM_ROW_ID, id);
				// If WebViewActivity is already in the task, the activities above it are cleared
				// and the existing instance receives this intent instead of a new one being
				// created.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// Closes the list so Back from the opened page does not return here.
				finish();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				new AlertDialog.Builder(WebArchivesActivity.this)
						.setMessage(R.string.delete_offline_page)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// run() is invoked directly, not on a new thread, and refresh()
								// follows so the list drops the removed row.
								new ArchiveRemover(getApplicationContext(), id).run();
								refresh();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	@Override
	protected void ctx_onResume() {
		super.ctx_onResume();
		// Requerying on every resume picks up archives added or removed while this screen was not
		// visible.
		refresh();
	}

	@Override
	protected void ctx_onDestroy() {
		// changeCursor(null) closes the current cursor before the activity is torn down.
		mAdapter.changeCursor(null);
		super.ctx_onDestroy();
	}

	private void refresh() {
		// Selects only rows whose archived column equals "1", ordered by label; the id column is
		// projected because the click handlers use it as the row id.
		Cursor cursor = getContentResolver().query(BookmarkAndFeatureContentProvider.CONTENT_URI,
				new String[] {BookmarkTable.COLUMN_ID, BookmarkTable.COLUMN_LABEL, BookmarkTable.COLUMN_URL},
				BookmarkTable.COLUMN_IS_ARCHIVED + " = ?", new String[] {"1"}, BookmarkTable.COLUMN_LABEL);
		// changeCursor swaps in the new cursor and closes the previous one.
		mAdapter.changeCursor(cursor);
	}
}
