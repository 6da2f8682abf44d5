/*
 * Shows a modal, dimmed progress dialog with a message under the fragment tag "ProgressFragment".
 * Each showProgress helper first dismisses any fragment already under that tag, and stopProgress
 * later finds the fragment by the same tag and dismisses it. Builder fills the fragment's style
 * fields before showing it. onCreate and onCreateView read these fields, so they must be set
 * before the fragment is shown.
 */
package com.pelvaro.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import citrixSuper.android.app.DialogFragment;

import com.pelvaro.browser.R;

public class ProgressFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final float DIM_AMOUNT = 0.3f;
    private static final String TAG = "ProgressFragment";
    /**
     * Called from onCancel; when it is null, a cancel also skips the superclass onCancel.
     */
    private OnBackPressedListener mCallback;
    private boolean mCancellable = true;
    private int mDialogTheme = R.style.CustomBackgroundDialog;
    private int mProgressIndicator = R.drawable.progress_animation_purple;
    /**
     * Each Builder constructor sets this; a fragment created any other way keeps the int default
     * of zero.
     */
    private int mProgressTextColor;
    private int mProgressTextSize = R.dimen.progress_text_size;
    protected TextView mTitle;

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    /**
     * Replaces any fragment under the tag with a new default-styled one whose title argument
     * carries the message.
     */
    private static ProgressFragment showProgress(Activity activity, String message) {
        FragmentManager fm = activity.getFragmentManager();
        ProgressFragment fragment = (ProgressFragment) fm.findFragmentByTag("ProgressFragment");
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
        ProgressFragment progressFragement = new ProgressFragment();
        Bundle args = new Bundle(1);
        args.putString("title", message);
        progressFragement.setArguments(args);
        progressFragement.show(fm, "ProgressFragment");
        return progressFragement;
    }

    /**
     * Like the two-argument overload, but shows the Builder's preconfigured fragment instead of a
     * new one.
     */
    private static ProgressFragment showProgress(Activity activity, String message, ProgressFragment fragment) {
        FragmentManager fm = activity.getFragmentManager();
        ProgressFragment existingFragment = (ProgressFragment) fm.findFragmentByTag("ProgressFragment");
        if (existingFragment != null) {
            existingFragment.dismissAllowingStateLoss();
        }
        Bundle args = new Bundle(1);
        args.putString("title", message);
        fragment.setArguments(args);
        fragment.show(fm, "ProgressFragment");
        return fragment;
    }

    public static class Builder {
        private Activity mActivity;
        private ProgressFragment mFragment;
        private String mMessage;

        public Builder(Activity activity, int theme, String message) {
            this.mActivity = activity;
            this.mMessage = message;
            this.mFragment = new ProgressFragment();
            this.mFragment.mDialogTheme = theme;
            this.mFragment.mProgressTextColor = citrix.android.app.Activity.getResources(activity).getColor(android.R.color.black);
        }

        public Builder(Activity activity, String message) {
            this.mActivity = activity;
            this.mMessage = message;
            this.mFragment = new ProgressFragment();
            this.mFragment.mProgressTextColor = Util.getColor(this.mActivity, android.R.color.black);
        }

        public ProgressFragment show() {
            return ProgressFragment.showProgress(this.mActivity, this.mMessage, this.mFragment);
        }

        public Builder setTheme(int theme) {
            this.mFragment.mDialogTheme = theme;
            return this;
        }

        public Builder setProgressIndicator(int progessIndicator) {
            this.mFragment.mProgressIndicator = progessIndicator;
            return this;
        }

        public Builder setPrgressTextColor(int color) {
            this.mFragment.mProgressTextColor = color;
            return this;
        }

        public Builder setProgressTextSize(int textSize) {
            this.mFragment.mProgressTextSize = textSize;
            return this;
        }

        public Builder setBackPressListener(OnBackPressedListener listener) {
            this.mFragment.mCallback = listener;
            return this;
        }

        public Builder setCancellable(boolean cancellable) {
            this.mFragment.mCancellable = cancellable;
            return this;
        }
    }

    public static void stopProgress(Activity activity) {
        if (activity != null && !activity.isDestroyed()) {
            // show() commits its transaction asynchronously, so pending transactions run first;
            // this way a dialog shown just before this call can be found by tag and dismissed.
            activity.getFragmentManager().executePendingTransactions();
            ProgressFragment fragment = (ProgressFragment) activity.getFragmentManager().findFragmentByTag("ProgressFragment");
            if (fragment != null && fragment.isAdded()) {
                fragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, so mDialogTheme must be assigned
        // before the fragment is shown.
        setStyle(0, this.mDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_indicator, null);
        this.mTitle = (TextView) citrix.android.view.View.findViewById(view, R.id.title);
        this.mTitle.setTextColor(this.mProgressTextColor);
        // mProgressTextSize holds a dimension resource id, not a size, and getDimension resolves
        // it before it is applied.
        this.mTitle.setTextSize(0, getResources().getDimension(this.mProgressTextSize));
        // Without a title argument the text view keeps whatever the layout gives it.
        if (getArguments() != null && getArguments().containsKey("title")) {
            this.mTitle.setText(getArguments().getString("title"));
        }
        ((ProgressBar) citrix.android.view.View.findViewById(view, R.id.progressBar)).setIndeterminateDrawable(Util.getDrawable(getActivity(), this.mProgressIndicator));
        // Back-key cancelling follows mCancellable, while outside touches never cancel, as set
        // below.
        setCancelable(this.mCancellable);
        // getDialog returns null when the fragment is used as a plain embedded fragment, and then
        // the window settings are skipped.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(1);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // The window background is transparent, so this dim level of 0.3 is what darkens the
            // content behind the spinner.
            params.dimAmount = DIM_AMOUNT;
            getDialog().getWindow().setAttributes(params);
        }
        return view;
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.mCallback = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Any cancel runs the back-press callback, but the superclass onCancel runs only when a
        // callback is set.
        OnBackPressedListener onBackPressedListener = this.mCallback;
        if (onBackPressedListener != null) {
            onBackPressedListener.onBackPressed();
            super.onCancel(dialog);
        }
    }
}
