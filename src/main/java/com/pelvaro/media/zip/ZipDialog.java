/*
 * Prompts for the password of a named file and reports the outcome through PasswordCallback: the
 * typed text on OK, or null on Cancel or when the dialog is cancelled. The filename and error flag
 * travel in the fragment arguments. The callback is a plain field the caller must set with
 * setCallback before the user can press a button. showDialog and dismissDialog find the dialog by
 * one fixed tag.
 */
package com.pelvaro.media.zip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.media.R;
import com.microsoft.intune.mam.client.app.MAMDialogFragment;

public class ZipDialog extends MAMDialogFragment {

    private static final String TAG = "ZipDialog";

    private static final String FILENAME = "filename";

    private static final String SHOW_ERROR = "show_error";

    private static final float DIM_AMOUNT = 0.3f;

    PasswordCallback mCallback;

    private EditText mPassword;

    /**
     * Any dialog already under the tag is dismissed first, so a repeated call replaces the prompt
     * rather than adding a second one.
     */
    public static ZipDialog showDialog(Activity context, String filename, boolean showError) {
        FragmentManager fm = context.getFragmentManager();

        ZipDialog df = (ZipDialog) fm.findFragmentByTag(TAG);
        if (df != null) {
            df.dismissAllowingStateLoss();
        }
        Bundle args = new Bundle();
        args.putString(FILENAME, filename);
        args.putBoolean(SHOW_ERROR, showError);
        ZipDialog fragment = new ZipDialog();
        fragment.setArguments(args);
        fragment.show(fm, TAG);
        return fragment;
    }

    @SuppressLint("NewApi")
    public static void dismissDialog(Activity context) {
        // isDestroyed exists only from API 17, so the version test comes first and older versions
        // skip that call.
        if (context != null && ((Build.VERSION.SDK_INT < 17) || !context.isDestroyed())) {
            FragmentManager fm = context.getFragmentManager();
            ZipDialog dialog = (ZipDialog) fm.findFragmentByTag(TAG);
            if (dialog != null && dialog.isAdded()) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wv_zip_password, container,
                false);
        mPassword = (EditText) citrix.android.view.View.findViewById(view, R.id.file_password);
        View cancel = citrix.android.view.View.findViewById(view, R.id.cancel);
        final View ok = citrix.android.view.View.findViewById(view, R.id.ok);
        // OK starts disabled, and the watcher below enables it only while the field is non-empty.
        // OK therefore cannot report an empty string, and null stays reserved for cancel.
        ok.setEnabled(false);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (TextUtils.isEmpty(mPassword.getText()))
                    ok.setEnabled(false);
                else
                    ok.setEnabled(true);

            }
        };

        mPassword.addTextChangedListener(watcher);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Neither button dismisses the dialog here; the click only reports, and mCallback
                // must already be set.
                mCallback.setPassword(null);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallback.setPassword(mPassword.getText().toString());
            }
        });

        // getDialog is null when the fragment is not shown as a dialog. Otherwise the window gets
        // no title and ignores touches outside. Its background becomes transparent, and what lies
        // behind it is dimmed to DIM_AMOUNT.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.dimAmount = DIM_AMOUNT;
            getDialog().getWindow().setAttributes(lp);
        }
        updateViews(view);
        return view;

    }

    private void updateViews(View view) {
        Bundle args = getArguments();
        String filename = args.getString(FILENAME);
        boolean showError = args.getBoolean(SHOW_ERROR);

        TextView mFilename = (TextView) citrix.android.view.View.findViewById(view,
                R.id.enter_password_label);

        TextView mError = (TextView) citrix.android.view.View.findViewById(view,
                R.id.enter_password_summary);

        // The layout's own label text stays when no filename was passed, and the error line is
        // filled only when the caller asked for it.
        if (mFilename != null && !TextUtils.isEmpty(filename)) {
            mFilename.setText(filename);
        }
        if (mError != null && showError) {
            mError.setText(getString(R.string.wv_incorrectPassword));
        }
    }
    public void setCallback(PasswordCallback callback) {
        mCallback = callback;
    }

    public interface PasswordCallback {

        public void setPassword(String password);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no callback set, nothing is reported and super.onCancel is skipped too.
        if (mCallback != null) {
            mCallback.setPassword(null);
            super.onCancel(dialog);
        }
    }

}
