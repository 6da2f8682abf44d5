/*
 * Collects a label and an address, prefilled from the fragment arguments, and on OK queues either
 * an insert of a new row or an update of an existing one, chosen by whether an id was supplied.
 * All input lives in the arguments bundle, so it survives recreation of the fragment. The listener
 * is held only in a field, so it does not survive recreation. The dialog closes as soon as the
 * write is queued.
 */
package com.pelvaro.browser.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import citrixSuper.android.app.DialogFragment;

import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.database.BookmarkTable;

/**
 * Dialog that adds a bookmark (title, URL and favicon given) or edits the title and URL of the
 * bookmark row given by its id. The write runs in InsertBookmark or UpdateBookMark, which call
 * the registered callback when it succeeds.
 */
public class AddBookmarkDialogFragment extends DialogFragment
{
	/**
	 * Receives the outcome of the write: onItemAdded for a new bookmark, onItemUpdated for an
	 * edit.
	 */
	public interface IBookMarkUpdateCallbacks {
		void onItemUpdated();

		void onItemAdded();
	}

	private static final String ARG_URL = "url";
	private static final String ARG_TITLE = "title";
	private static final String ARG_FAVICON = "favicon";
	private static final String ARG_ID = "id";

	private String mTitle;
	private String mURL;
	private byte[] mFavicon;
	/**
	 * -1 marks a new bookmark; any other value is the row id to update.
	 */
	private long mId = -1;

	private EditText mLabel;
	private EditText mAddress;
	private IBookMarkUpdateCallbacks mCallback;

	/** A new bookmark for the page. */
	public static AddBookmarkDialogFragment newInstance(String url, String title, byte[] favicon) {
		// Reuses the edit factory with id -1 and then adds the favicon to the same arguments
		// bundle, so the insert path is taken.
		AddBookmarkDialogFragment fragment = newInstance(url, title, -1);
		fragment.getArguments().putByteArray(ARG_FAVICON, favicon);
		return fragment;
	}

	/** Edits the bookmark row with this id. */
	public static AddBookmarkDialogFragment newInstance(String url, String title, long id) {
		AddBookmarkDialogFragment fragment = new AddBookmarkDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_URL, url);
		args.putLong(ARG_ID, id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The callback is not saved in the arguments, so after the fragment is recreated it is null
	 * until this is called again.
	 */
	public void registerCallback(IBookMarkUpdateCallbacks callback) {
		mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getArguments().getString(ARG_TITLE);
		mURL = getArguments().getString(ARG_URL);
		mFavicon = getArguments().getByteArray(ARG_FAVICON);
		// -1 is also the default when no id was stored, which keeps the dialog in add mode.
		mId = getArguments().getLong(ARG_ID, -1);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.addbookmark, container);
		mLabel = (EditText) citrix.android.view.View.findViewById(v, R.id.title);
		mAddress = (EditText) citrix.android.view.View.findViewById(v, R.id.address);
		// An empty or null title leaves the field blank rather than showing "null".
		if (!TextUtils.isEmpty(mTitle)) {
			mLabel.setText(mTitle);
		}
		if (!TextUtils.isEmpty(mURL)) {
			mAddress.setText(mURL);
		}
		citrix.android.view.View.findViewById(v, R.id.OK_add_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
		citrix.android.view.View.findViewById(v, R.id.cancel_add_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		// The logged title depends on the mode: add when mId is -1, edit otherwise.
		UserAlert.logDialogFragment(mId == -1 ? R.string.strAddBookmark : R.string.strEditBookmark);
		return v;
	}

	private void save() {
		String label = mLabel.getText().toString().trim();
		String url = mAddress.getText().toString().trim();
		Context context = getActivity();
		// An empty address shows a toast and keeps the dialog open. The label may be empty.
		if (TextUtils.isEmpty(url)) {
			UserAlert.showToast(context, R.string.bookmark_failed);
			return;
		}
		if (mId == -1) {
			new InsertBookmark(context, label, url, mFavicon, true, mCallback).execute();
		} else {
			// An edit rewrites only the label and the URL, so the stored favicon is left as it
			// was.
			ContentValues values = new ContentValues();
			values.put(BookmarkTable.COLUMN_LABEL, label);
			values.put(BookmarkTable.COLUMN_URL, url);
			new UpdateBookMark(context, mId, values, mCallback).execute();
		}
		// Dismissed right after the write is queued, without waiting for its result.
		dismiss();
	}
}
