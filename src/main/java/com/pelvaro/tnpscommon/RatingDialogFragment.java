/*
 * Shows the rating dialog in a retained, non-cancelable fragment whose inputs travel in its
 * arguments bundle, written by newInstance and read back in onCreate. onCreateDialog inflates the
 * layout, binds it to a RatingViewModel and sizes the window by style: the sheet style spans the
 * full width at the bottom of the screen, and any other style gets two thirds of the screen width.
 * The view model reports back through onDialogDismissed, which closes the fragment. On a
 * configuration change only the popup style is resized, to match the new screen width.
 */
package com.pelvaro.tnpscommon;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import citrix.android.app.Activity;

import citrixSuper.android.app.DialogFragment;

import com.pelvaro.secureappscommon.R;
import com.pelvaro.secureappscommon.databinding.RatingDialogBinding;

/**
 * <p>
 * DialogFragment manages the rating dialog using view moodel and data binding.
 * </p>
 *
 * @hide
 * @exclude
 */
public class RatingDialogFragment extends DialogFragment implements RatingViewModel.RatingDialogEventListener {
    public static final String DIALOG_STYLE = "dialog_theme";
    /**
     * Passed as dialogTheme to newInstance; onCreateDialog treats any value other than
     * DIALOG_STYLE_SHEET as the popup layout.
     */
    public static final int DIALOG_STYLE_SHEET = 1;
    public static final int DIALOG_STYLE_POPUP = 2;

    private static final String ARGUMENT_WILL_REPORT_ISSUE_AND_SEND_FEEDBACK_FAIL = "will_report_issue_and_send_feedback_fail";
    private static final String ARGUMENT_FEEDBACK_SUBJECT = "feedback_subject";
    private static final String ARGUMENT_APP_NAME = "app_name";
    private static final String ARGUMENT_DIALOG_STYLE = "dialog_style";
    private static final String ARGUMENT_XM_SUPPORT_EMAIL_ADDRESS = "xm_Support_Email_Address";

    private Dialog mRatingDialog;
    private RatingViewModel mRatingViewModel;
    /**
     * Stays the sheet style if the fragment has no arguments.
     */
    private int mDialogStyle = DIALOG_STYLE_SHEET;
    private String mAppName, mFeedbackSubject, mXMSupportEmailAddress;
    private boolean mWillReportIssueAndSendFeedbackFail;

    /**
     * Putting the inputs in the arguments bundle rather than in fields lets the platform restore
     * them when it recreates the fragment.
     */
    public static RatingDialogFragment newInstance(String feedbackSubject, String appName, int dialogTheme, boolean willReportIssueAndSendFeedbackFail, String xmSupportEmailAddress) {
        RatingDialogFragment ratingDialogFragment = new RatingDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARGUMENT_FEEDBACK_SUBJECT, feedbackSubject);
        args.putString(ARGUMENT_APP_NAME, appName);
        args.putInt(ARGUMENT_DIALOG_STYLE, dialogTheme);
        args.putBoolean(ARGUMENT_WILL_REPORT_ISSUE_AND_SEND_FEEDBACK_FAIL, willReportIssueAndSendFeedbackFail);
        args.putString(ARGUMENT_XM_SUPPORT_EMAIL_ADDRESS, xmSupportEmailAddress);
        ratingDialogFragment.setArguments(args);
        return ratingDialogFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Back presses do not close the fragment, and the dialog itself is also made
        // non-cancelable below. Retaining the instance keeps the fields, including the view model,
        // across configuration changes.
        setCancelable(false);
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            // Missing strings fall back to empty, but the support email address falls back to
            // null.
            mFeedbackSubject = args.getString(ARGUMENT_FEEDBACK_SUBJECT, "");
            mAppName = args.getString(ARGUMENT_APP_NAME, "");
            mDialogStyle = args.getInt(ARGUMENT_DIALOG_STYLE, DIALOG_STYLE_SHEET);
            mWillReportIssueAndSendFeedbackFail =  args.getBoolean(ARGUMENT_WILL_REPORT_ISSUE_AND_SEND_FEEDBACK_FAIL, false);
            mXMSupportEmailAddress = args.getString(ARGUMENT_XM_SUPPORT_EMAIL_ADDRESS, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.rating_dialog, null);
        TextView technicalFeedbacKTextView = (TextView) citrix.android.view.View.findViewById(dialogView, R.id.techincalFeedbackText);
        technicalFeedbacKTextView.setMovementMethod(LinkMovementMethod.getInstance());

        RatingDialogBinding binding = DataBindingUtil.bind(dialogView);
        // The view model is built only on the first dialog creation. Later rebuilds of the
        // retained fragment reuse it, so its state carries over to the new view.
        if (mRatingViewModel == null) {
            mRatingViewModel = new RatingViewModel(getActivity(), this, mFeedbackSubject, mAppName, mWillReportIssueAndSendFeedbackFail, mXMSupportEmailAddress);
        }
        binding.setRatingViewModel(mRatingViewModel);
        // The window theme is always RatingDialogSheet; the chosen style only changes the layout
        // set below.
        mRatingDialog = new Dialog(getActivity(), R.style.RatingDialogSheet);
        mRatingDialog.setContentView(dialogView);
        mRatingDialog.setCancelable(false);
        mRatingDialog.setCanceledOnTouchOutside(false);
        if(mDialogStyle==DIALOG_STYLE_SHEET){
            mRatingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mRatingDialog.getWindow().setGravity(Gravity.BOTTOM);
        }else{
            // Integer arithmetic; for example, a 1080 px wide screen gives (1080 * 2) / 3 = 720
            // px.
            DisplayMetrics metrics = Activity.getResources(getActivity()).getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            mRatingDialog.getWindow().setLayout((screenWidth * 2)/ 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return mRatingDialog;
    }

    /**
     * Implementation of rating dialog event listener. It comes from RatingViewModel when it needs to dismiss the rating dialog.
     */
    @Override
    public void onDialogDismissed() {
        // Invoked by RatingViewModel when the dialog should close.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        //Remove the dismiss message of the retained dialog
        if (getDialog() != null && getRetainInstance()) {
            // Without this, the retained dialog's dismiss message would close it when its view is
            // torn down during a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The sheet style needs no resize because its width is MATCH_PARENT. This reads
        // mRatingDialog, so onCreateDialog must already have run.
        if(mDialogStyle==DIALOG_STYLE_POPUP) {
            DisplayMetrics metrics = Activity.getResources(getActivity()).getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            mRatingDialog.getWindow().setLayout((screenWidth * 2) / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
