/*
 * Shows a dialog that lets the user name a page before it is saved offline. The label field is
 * prefilled from the page title, and the page address is shown beside it. newInstance puts the URL
 * and title into the fragment arguments, onCreate reads them back, and onCreateView wires the
 * buttons and fills the fields. Tapping Save hands the current label text to the callback set
 * through setCallback and closes the dialog, while Cancel only closes it.
 */
package com.pelvaro.browser.archive;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import citrixSuper.android.app.DialogFragment;

import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;

public class AddArchiveDialogFragment extends DialogFragment
{

	/**
	 * Receives the label exactly as typed, possibly empty, since the text is passed on without any
	 * check.
	 */
	public interface IAddArchiveDialogFragmentCallbacks {
		void onSaveClicked(String label);
	}

	private static final String ARG_URL = "url";
	private static final String ARG_TITLE = "title";

	private String mTitle;
	private String mURL;

	private View mButton;
	private View mCancelButton;
	private EditText mLabel;
	private TextView mAddress;
	private IAddArchiveDialogFragmentCallbacks mCallback;

	/**
	 * Both values travel in the arguments bundle so that onCreate can read them back; either may
	 * be null.
	 */
	public static AddArchiveDialogFragment newInstance(String url, String title) {
		AddArchiveDialogFragment fragment = new AddArchiveDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Must be called before Save is tapped, because the Save handler calls this callback directly.
	 */
	public void setCallback(IAddArchiveDialogFragmentCallbacks callback) {
		mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getArguments().getString(ARG_TITLE);
		mURL = getArguments().getString(ARG_URL);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.addwebarchive, container);
		mButton = citrix.android.view.View.findViewById(v, R.id.OK_add_webArchive);
		mCancelButton = citrix.android.view.View.findViewById(v, R.id.cancel_add_web_archive);
		mButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				String label = mLabel.getText().toString();
				mCallback.onSaveClicked(label);
				dismiss();
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// These lookups must come before prePopulate, which writes into both views; the click
		// handlers read mLabel only later, when tapped.
		mLabel = (EditText) citrix.android.view.View.findViewById(v, R.id.title);
		mAddress = (TextView) citrix.android.view.View.findViewById(v, R.id.address);
		prePopulate();
		UserAlert.logDialogFragment(R.string.strAddWebArchive);
		return v;
	}

	private void prePopulate() {
		// A null or empty title leaves the label field as the layout defines it, and the same
		// holds for the address.
		if (!TextUtils.isEmpty(mTitle)) {
			mLabel.setText(mTitle);
		}
		if (!TextUtils.isEmpty(mURL)) {
			mAddress.setText(mURL);
		}
	}
}
