/*
 * Drives a rating dialog through data-bound flags. It starts on the rating view and, by the id of
 * the pressed view, moves to a positive view, a feedback view or a success view. Each move sets
 * one of the four view flags true and the other three false. Every outcome is reported to the
 * RatingTriggerManager singleton and closes the dialog through the listener's onDialogDismissed.
 * The feedback path fires a mail intent when some activity resolves it, shows the success view and
 * closes the dialog after a delay on the main thread; otherwise it closes at once.
 */
package com.pelvaro.tnpscommon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.Log;
import com.pelvaro.secureappscommon.R;

public class RatingViewModel {
    private static final String TAG = "RatingViewModel";

    /**
     * View flags for the layout. Only mShowRatingView starts true, and every later transition sets
     * one of these four true and clears the rest.
     */
    public ObservableBoolean mShowFeedbackView = new ObservableBoolean(false);
    public ObservableBoolean mShowPositiveView = new ObservableBoolean(false);
    public ObservableBoolean mShowRatingView = new ObservableBoolean(true);
    public ObservableBoolean mShowSuccessView = new ObservableBoolean(false);
    /**
     * Kept in step with mFeedbackText by the callback added in the constructor.
     */
    public ObservableBoolean mEnableSubmitButton = new ObservableBoolean(false);
    /**
     * Cleared when the constructor is told to hide feedback and report issue. The flag then picks
     * the bad-smiley message and how a close is reported.
     */
    public ObservableBoolean mShowFeedbackAndReportIssue = new ObservableBoolean(true);
    public ObservableField<String> mFeedbackText = new ObservableField<>();
    /**
     * Built in the constructor from the caller's message text, then replaced by the smiley
     * handlers.
     */
    public ObservableField<String> infoText;
    public ObservableField<SpannableString> mTechnicalProblemText = new ObservableField<>();
    public Observable.OnPropertyChangedCallback mTriggerObserver;
    public Observable.OnPropertyChangedCallback mShowRatingViewObserver;
    private RatingDialogEventListener mRatingDialogListener;
    /**
     * Set by enabletestMode. It lets the feedback path take the success route without any
     * resolving activity and without starting one.
     */
    private boolean mIsInTestMode = false;
    private Context mContext;
    private String mFeedbackMailSubject;
    /**
     * Bound to the main looper, so the delayed dismissal runs on the UI thread whatever thread
     * posts it.
     */
    private Handler mHandler;
    /**
     * Null or empty selects the bad-smiley message that names no address.
     */
    private String mXMSupportEmailAddress = null;

    public RatingViewModel(Context context, RatingDialogEventListener listener, String subject, String messageText, boolean hideFeedbackAndReportIssue, String supportEmail) {
        mContext = context;
        mRatingDialogListener = listener;
        infoText = new ObservableField<>(citrix.android.content.Context.getString(context, R.string.info_text, messageText));
        mFeedbackText.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(final Observable sender, final int propertyId) {
                // Any non-empty text enables submit. For example, typing "a" enables it, and
                // deleting back to "" disables it again.
                if (mFeedbackText.get().length() > 0) {
                    mEnableSubmitButton.set(true);
                } else {
                    mEnableSubmitButton.set(false);
                }
            }
        });
        mHandler = new Handler(citrix.android.content.Context.getMainLooper(mContext));
        mFeedbackMailSubject = subject;
        String reportIssue = citrix.android.content.Context.getString(context, R.string.report_issue);
        String technicalProblemText = citrix.android.content.Context.getString(context, R.string.technical_feedback_text, reportIssue);
        // Only the report-issue phrase inside the longer sentence becomes clickable; see
        // getClickableLink.
        mTechnicalProblemText.set(getClickableLink(technicalProblemText, reportIssue));
        mShowFeedbackAndReportIssue.set(!hideFeedbackAndReportIssue);
        mXMSupportEmailAddress = supportEmail;
    }

    /**
     * Both branches close the dialog. The flag only chooses whether the manager records a later
     * reminder or an ignored response.
     */
    public void onCloseDialog(boolean intentResolved) {
        if (intentResolved) {
            RatingTriggerManager.getInstance().onLaterClicked();
            mRatingDialogListener.onDialogDismissed();
            Log.d(TAG, "User pressed 'x' button");
        } else {
            RatingTriggerManager.getInstance().onResponded(RatingTriggerManager.ResponseType.IGNORED);
            mRatingDialogListener.onDialogDismissed();
            Log.d(TAG, "User pressed 'x' button but intent not resolved");
        }
    }

    public void onButtonPressed(View view) {
        int id = view.getId();
        if (id == R.id.rating_close_button) {
            // Passes false only when the feedback view is showing and feedback and report issue
            // are hidden, so a close there is recorded as ignored. Every other close counts as
            // later.
            onCloseDialog(!mShowFeedbackView.get() || mShowFeedbackAndReportIssue.get());
        } else if (id == R.id.greatView) {
            RatingTriggerManager.getInstance().onTapGreatSmiley();
            // Replaces the info text with the positive message before switching to the positive
            // view.
            infoText.set(citrix.android.content.Context.getString(mContext, R.string.positive_text));
            mShowPositiveView.set(true);
            mShowFeedbackView.set(false);
            mShowRatingView.set(false);
            mShowSuccessView.set(false);
            Log.d(TAG, "User responded with positive feedback");
        } else if (id == R.id.badView) {

            // With feedback shown, the feedback dialog text is used. Otherwise the text names the
            // support address when one was given, or uses a variant without it.
            if (mShowFeedbackAndReportIssue.get()) {
                tapBadSmiley(citrix.android.content.Context.getString(mContext, R.string.text_feedback_dialog));
            } else {
                if (mXMSupportEmailAddress == null || mXMSupportEmailAddress.isEmpty()) {
                    tapBadSmiley(citrix.android.content.Context.getString(mContext, R.string.not_showing_send_feedback));
                } else {
                    tapBadSmiley(citrix.android.content.Context.getString(mContext, R.string.not_showing_report_issue_send_feedback, mXMSupportEmailAddress));
                }
            }
        } else if (id == R.id.notNowBtn) {
            RatingTriggerManager.getInstance().onLaterClicked();
            mRatingDialogListener.onDialogDismissed();
        } else if (id == R.id.btn_rate_it) {
            // The return value is ignored, so the response is recorded as rated even when no store
            // app could take the intent.
            launchPlayStore();
            RatingTriggerManager.getInstance().onResponded(RatingTriggerManager.ResponseType.RATED);
            mRatingDialogListener.onDialogDismissed();
            Log.d(TAG, "User rated the app");
        } else if (id == R.id.btn_feedback_submit) {
            // Hides the keyboard using the pressed button's window token.
            InputMethodManager imm = (InputMethodManager) citrix.android.content.Context.getSystemService(view.getContext(), Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Read before sendFeedbackIntent so the text can still go to the manager when no mail
            // activity exists.
            String feedbackText = mFeedbackText.get();
            // True means an activity took the mail, or test mode is on. False means the text is
            // handed to the manager with the response instead.
            if (sendFeedbackIntent()) {
                RatingTriggerManager.getInstance().onResponded(RatingTriggerManager.ResponseType.FEEDBACK_GIVEN);
            } else {
                RatingTriggerManager.getInstance().onResponded(RatingTriggerManager.ResponseType.FEEDBACK_GIVEN, feedbackText);
            }
            Log.d(TAG, "User sent feedback");
        }
    }

    /**
     * Shared by every bad-smiley branch: records the tap, shows the given message and switches to
     * the feedback view.
     */
    private void tapBadSmiley(String message) {
        RatingTriggerManager.getInstance().onTapBadSmiley();
        infoText.set(message);
        mShowFeedbackView.set(true);
        mShowPositiveView.set(false);
        mShowRatingView.set(false);
        mShowSuccessView.set(false);
        Log.d(TAG, "User responded with negative feedback and showing feedback and report issue");
    }

    /**
     * Opens the store details page for this app's own package name as a new task, since the
     * context may not be an activity. Returns false instead of throwing when no app handles the
     * market URI.
     */
    public boolean launchPlayStore() {
        try {
            Intent intent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" +
                            citrix.android.content.Context.getPackageName(mContext)));
            citrix.android.content.Intent.setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            citrix.android.content.Context.startActivity(mContext, intent);
            return true;
        } catch (ActivityNotFoundException noAppException) {
            return false;
        }
    }

    /**
     * Builds a custom send action carrying recipient, subject, body and display options, then
     * checks whether any activity resolves it.
     */
    private boolean sendFeedbackIntent() {
        Intent i = citrix.android.content.Intent.createObject("com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE");
        citrix.android.content.Intent.putExtra(i, Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
        citrix.android.content.Intent.putExtra(i, Intent.EXTRA_SUBJECT, mFeedbackMailSubject);
        citrix.android.content.Intent.putExtra(i, Intent.EXTRA_TEXT, mFeedbackText.get());
        citrix.android.content.Intent.putExtra(i, "com.pelvaro.email.intent.extra.SHOW_PROGRESS", false);
        citrix.android.content.Intent.putExtra(i, "com.pelvaro.email.intent.extra.DISPLAY_MESSAGE", citrix.android.content.Context.getString(mContext, R.string.progress_text_feedback));
        // Test mode forces this branch even when the query finds no activity.
        if (PackageManager.queryIntentActivities(citrix.android.content.Context.getPackageManager(mContext), i, 0).size() > 0 || mIsInTestMode) {
            mShowSuccessView.set(true);
            mShowFeedbackView.set(false);
            mShowPositiveView.set(false);
            mShowRatingView.set(false);
            // In test mode the views still switch and the delayed dismissal still runs, but no
            // activity is started.
            if (!mIsInTestMode) {
                citrix.android.content.Context.startActivity(mContext, i);
            }
            // Leaves the success view up for 2500 ms before the listener closes the dialog.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRatingDialogListener.onDialogDismissed();
                }
            }, 2500L);
            return true;
        }
        // With no handler, the dialog closes at once and the caller passes the feedback text on.
        mRatingDialogListener.onDialogDismissed();
        return false;
    }

    /**
     * Takes effect for any later submit press, since sendFeedbackIntent reads the flag at that
     * time.
     */
    public void enabletestMode() {
        mIsInTestMode = true;
    }

    /**
     * Called whenever the dialog should close, from each outcome path and from the report-issue
     * link.
     */
    public interface RatingDialogEventListener {
        void onDialogDismissed();
    }


    /**
     * Marks the first occurrence of textToMakeClickable, which must occur in wholeText. Otherwise
     * indexOf returns -1 and setSpan rejects the negative start.
     */
    private SpannableString getClickableLink(String wholeText, String textToMakeClickable) {
        SpannableString spannableString = new SpannableString(wholeText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Clicking the link records a report-issue request and closes the dialog.
                RatingTriggerManager.getInstance().reportIssue();
                mRatingDialogListener.onDialogDismissed();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the theme's link colour but drops the default underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        int start = wholeText.indexOf(textToMakeClickable);
        spannableString.setSpan(clickableSpan, start, textToMakeClickable.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
