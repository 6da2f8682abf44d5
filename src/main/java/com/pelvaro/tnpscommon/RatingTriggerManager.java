package com.pelvaro.tnpscommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.databinding.ObservableBoolean;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.Log;
import com.google.common.annotations.VisibleForTesting;

/**
 * <p />
 * Trigger manager manages the accumulated value based on the posted events to TNPS module.
 * If accumulated value reaches the threshold, it will notify the client to display the dialog.
 * <p />
 *
 * @hide
 * @exclude
 **/
public class RatingTriggerManager {

    private static final String TAG = "RatingTriggerManager";

    /**
     * Stored per user: the file name is prefixed with the user id passed to updateVersionInfo and
     * updateLastCrashTime.
     */
    public static final String PREFERENCE_FILE = "tNPS_Preference";
    public static final String LAST_RESPONSE_TIME = "last_response_time";
    public static final String APP_LAST_UPGRADE_TIME = "last_update_time";
    public static final String LAST_SHOWN_TIME = "last_shown_time";
    public static final String RETRY_COUNT = "retry_count";
    public static final String BLOCK_TILL_UPDATE = "block_till_update";
    public static final String LAST_CRASH_TIME = "last_crash_time";
    private SharedPreferences mPreferences;
    private String mPreferenceName;
    /**
     * A total weight at or above this meets the weight condition; TNPSHelper derives each event's
     * weight from it.
     */
    public final int TRIGGER_THRESHOLD = 150; // Fixed threshold
    private final String LAST_RESPONE_TYPE = "last_response_type";
    private final String ACCUMULATED_WEIGHT = "accumulated_weight";
    /**
     * After this many X-button dismissals the prompt counts as ignored.
     */
    @VisibleForTesting
    private final int MAX_RETRY = 3;
    private float mTotalWeight = 0.0f;
    private RatingEventListener mRatingEventListener;
    private boolean mIsFirstInstall = true;
    private int mRetryCount = 0;
    private boolean mBlockTillUpdate = false;
    private ObservableBoolean mShowRatingViewObserver = new ObservableBoolean(false);
    private ResponseType mResponseType = ResponseType.NO_RESPONSE;

    /**
     * Single process-wide instance; all trigger state lives here and is shared by every caller of
     * getInstance.
     */
    private static final RatingTriggerManager INSTANCE = new RatingTriggerManager();
    /**
     * The L suffix makes the product long; 100 days is 8,640,000,000 ms, beyond int range.
     */
    private static final long minimumPromptIntervalAfterResponse = 24 * 60 * 60 * 1000 * 100L; // 100 days in millisecond
    private static final long minimumPromptIntervalForRetry = 24 * 60 * 60 * 1000 * 25L; // 25 days in millisecond
    private static final long minimumNumberOfDaysPassedSinceInstallOrUpgradeThreshold = 24 * 60 * 60 * 1000 * 14L; // 14 days in millisecond
    /**
     * One day, 86,400,000 ms, still fits in int, so no L is needed here.
     */
    private static final long minimumNumberOfDaysPassedSinceLastCrash = 24 * 60 * 60 * 1000 * 1; // 1 day in millisecond
    private static final long minimumPromptIntervalForNewUser = 24 * 60 * 60 * 1000 * 7L; // 7 days in millisecond
    /**
     * All times are epoch milliseconds; stored times read back as 0 when never recorded.
     */
    private long mFirstInstallTime, mLastResponseTime, mLastUpgradeTime, mLastShownTime, mLastCrashTime;

    /**
     * <p>
     * Interface for your activity, which needs callback for trigger manager update.
     * </p>
     */
    public interface RatingEventListener {

        /**
         * show rating dialog.
         */
        void showRatingDialog();

        /**
         * User submit his feedback.
         */
        void onFeedbackGiven();

        /**
         * User submit his feedback.
         */
        void onFeedbackGiven(String feedback);

        /**
         * User clicked rate it button on playstore.
         */
        void onAppRated();

        /**
         * User dismissed the tnps dailog.
         */
        void onDialogDismissed();

        /**
         * User tapped Great Smiley on tNPS dialog.
         */
        void onTapGreatSmiley();


        /**
         * User tapped Bad Smiley on tNPS dialog.
         */
        void onTapBadSmiley();

        /**
         * User clicked report issue.
         */
        void reportIssue();
    }

    private RatingTriggerManager() {
    }

    public static RatingTriggerManager getInstance() {
        return INSTANCE;
    }

    /**
     * This method is responsible for showing TNPS dailog if the criteria is met.
     *
     * @param isEventGeneratedAfterTheAppLaunch true is the event has generated after app launch
     *                                          else false.
     */
    public void onEventGenerated(boolean isEventGeneratedAfterTheAppLaunch) {
        if (shouldShowRatingDialog(isEventGeneratedAfterTheAppLaunch)) {
            Log.i(TAG, "Trigger criteria met");
            if (mRatingEventListener != null) {
                mRatingEventListener.showRatingDialog();
            }
        }
    }

    /**
     * <p>
     * This method is responsible for handling the posting events called by client. The total
     * weight is incremented by the weight of the event and saved.
     * </p>
     *
     * @param weight Weight of the event
     */
    public float updateTotalWeight(float weight) {
        // Kept in memory only until preferences are opened; saveTriggerData writes nothing before
        // that.
        mTotalWeight = mTotalWeight + weight;
        Log.d(TAG, "Total event weight = " + mTotalWeight);
        saveTriggerData();
        return mTotalWeight;
    }

    /**
     * <p>
     * Reset the accumulated weight and the retry count.
     * </p>
     */
    public void resetTriggers() {
        Log.d(TAG, "Reset trigger called");
        // Not saved here; the next saveTriggerData writes the reset values.
        mTotalWeight = 0.0f;
        mRetryCount = 0;
    }

    /**
     * This method updates the latest crash time.
     *
     * @param crashTime App last crash time to be updated
     */
    public void updateLastCrashTime(long crashTime, Context context, String userId) {
        Log.d(TAG, "updateLastCrashTime called");
        // Only the stored value changes; mLastCrashTime picks it up on the next updateVersionInfo.
        SharedPreferences preferences = getSharedPreferences(userId + PREFERENCE_FILE, context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_CRASH_TIME, crashTime);
        editor.apply();
    }

    /**
     * <p>
     * Update the lastet version of application. If new version of application installed, then reset the isblock to false.
     * </p>
     *
     * @param context       Application context
     * @param lastUpdateTime Time the application was last installed or updated
     */
    public boolean updateVersionInfo(Context context, long lastUpdateTime, final String userPrefix) {
        Log.d(TAG, "updateVersionInfo called");
        //check if first time install
        try {
            PackageInfo info = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context), citrix.android.content.Context.getPackageName(context), 0);
            mFirstInstallTime = info.firstInstallTime;
            // The two times are equal only while the app has never been upgraded.
            if (mFirstInstallTime != lastUpdateTime) {
                mIsFirstInstall = false;
            } else {
                mIsFirstInstall = true;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // On failure mFirstInstallTime and mIsFirstInstall keep their previous values, and the
            // stored data below still loads.
            Log.d(TAG, "" + e.getMessage());
        }

        SharedPreferences preferences = getSharedPreferences(userPrefix + PREFERENCE_FILE, context);
        mTotalWeight = preferences.getFloat(ACCUMULATED_WEIGHT, 0.0f);
        mLastResponseTime = preferences.getLong(LAST_RESPONSE_TIME, 0);
        mRetryCount = preferences.getInt(RETRY_COUNT, 0);
        mBlockTillUpdate = preferences.getBoolean(BLOCK_TILL_UPDATE, false);
        mLastShownTime = preferences.getLong(LAST_SHOWN_TIME, 0);
        mLastCrashTime = preferences.getLong(LAST_CRASH_TIME, 0);

        // With no stored value the current update time is the default, so the first run is not
        // taken for an upgrade.
        mLastUpgradeTime = preferences.getLong(RatingTriggerManager.APP_LAST_UPGRADE_TIME, lastUpdateTime);
        // A newer update time than the stored one means an upgrade. The block is lifted and the
        // install no longer counts as fresh.
        if (lastUpdateTime > mLastUpgradeTime) {
            // Application is upgraded
            mLastUpgradeTime = lastUpdateTime;
            mBlockTillUpdate = false;
            mIsFirstInstall = false;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(RatingTriggerManager.APP_LAST_UPGRADE_TIME, lastUpdateTime);
        editor.putBoolean(RatingTriggerManager.BLOCK_TILL_UPDATE, mBlockTillUpdate);
        editor.apply();
        return mIsFirstInstall;
    }

    /**
     * <p>
     * Checks whether the tNPS dialog should be shown.
     * </p>
     *
     * @return true if show dailog else false
     */
    private boolean shouldShowRatingDialog(boolean isEventGeneratedAfterTheAppLaunch) {
        boolean showRatingDialog = false;

        /*
        1. Should NOT be within 7 days from a fresh install of the app
        2. Should NOT be within 100 days from the last time someone responded to the app rating prompt
        3. Should NOT be within 25 days from the last time the app rating prompt was shown
        4. Should NOT be within 1 day from the last time the app crashed
        5. Weight must have reached the threshold or 14 days must have passed since install or upgrade
         */
        if ((mResponseType == ResponseType.NO_RESPONSE) && isEventGeneratedAfterTheAppLaunch) {
            // Precondition for triggering apprating dialog display  has met

            Log.d(TAG, "Preconditions for showing app rating dialog prompt are met now...hence proceeding further ");

            // A fresh install shows nothing within 7 days of firstInstallTime; upgraded installs
            // skip this check.
            if (mIsFirstInstall && (System.currentTimeMillis() - mFirstInstallTime) <= minimumPromptIntervalForNewUser) {
                // 1. Fresh install less than 7 days ago

                Log.d(TAG, "Not showing dialog prompt as this is fresh installation of app and it has been installed for less than 7 days");
            } else {

                // 2. Should NOT be a 100 day period from the last time someone responded to the app rating prompt
                long timeSinceLastResponseFromUser = mLastResponseTime > 0 ? (System.currentTimeMillis() - mLastResponseTime) : minimumPromptIntervalAfterResponse;

                // 3. Should NOT be a 25 day period from the last time you showed the app rating prompt
                long timeSinceLastShown = mLastShownTime > 0 ? (System.currentTimeMillis() - mLastShownTime) : minimumPromptIntervalForRetry;
                if (timeSinceLastResponseFromUser >= minimumPromptIntervalAfterResponse
                        & timeSinceLastShown >= minimumPromptIntervalForRetry) {
                    // 4. Should NOT be a 1 day period since the last crash
                    long timeSinceLastCrashHappened = System.currentTimeMillis() - mLastCrashTime;

                    if (timeSinceLastCrashHappened > minimumNumberOfDaysPassedSinceLastCrash) {
                        // Time since fresh install, or since the last upgrade otherwise
                        long timeElapsedSinceAppInstallOrUpgrade = mIsFirstInstall ? (System.currentTimeMillis() - mFirstInstallTime)
                                : (System.currentTimeMillis() - mLastUpgradeTime);

                        // 5. Weightage must have reached threshold value or
                        // 14 days from the day of the install or upgrade must have elapsed
                        if ((mTotalWeight >= TRIGGER_THRESHOLD) ||
                                (timeElapsedSinceAppInstallOrUpgrade >= minimumNumberOfDaysPassedSinceInstallOrUpgradeThreshold)) {
                            showRatingDialog = true;
                        }
                        Log.d(TAG, " mFirstInstallTime: " + mFirstInstallTime + ", mLastUpgradeTime: " + mLastUpgradeTime + ", mIsFirstInstall: " + mIsFirstInstall + ", timeSinceLastResponse: " + timeSinceLastResponseFromUser + " , mLastResponseTime: " + mLastResponseTime + ", timeSinceLastShown: " + timeSinceLastShown + ", mLastShownTime: " + mLastShownTime + ", crashTimeMillis: " + timeSinceLastCrashHappened + ", daysSinceUpgradeOrFreshInstall: " + timeElapsedSinceAppInstallOrUpgrade + ", mTotalWeight: " + mTotalWeight);
                    }
                }
            }
        }

        return showRatingDialog;
    }

    private SharedPreferences getSharedPreferences(String preferenceName, Context context) {
        // The preferences opened last are cached; a different name opens and caches that file.
        if (mPreferences == null || !preferenceName.equals(mPreferenceName)) {
            mPreferences = citrix.android.content.Context.getSharedPreferences(context, preferenceName, Context.MODE_PRIVATE);
            mPreferenceName = preferenceName;
        }
        return mPreferences;
    }

    /**
     * User clicked the X button on the tnps dailog.
     *
     * @return retry count
     */
    public int onLaterClicked() {
        Log.d(TAG, "X button clicked");
        mRetryCount++;
        // Copied before onResponded resets mRetryCount to 0, so the third dismissal still returns
        // 3.
        int retryCount = mRetryCount;
        if (retryCount == MAX_RETRY) {
            // Reset the total
            onResponded(ResponseType.IGNORED);
        }
        // Starts the 25-day interval before the prompt can show again; this is not saved here.
        mLastShownTime = System.currentTimeMillis();
        if (mRatingEventListener != null) {
            mRatingEventListener.onDialogDismissed();
        }
        return retryCount;
    }

    /**
     * User tapped Great Smiley on tNPS dialog.
     */
    public void onTapGreatSmiley() {
        if (mRatingEventListener != null) {
            mRatingEventListener.onTapGreatSmiley();
        }
    }

    /**
     * User tapped Bad Smiley on tNPS dialog.
     */
    public void onTapBadSmiley() {
        if (mRatingEventListener != null) {
            mRatingEventListener.onTapBadSmiley();
        }
    }

    /**
     * User responded to the tNPS dialog.
     */
    public void onResponded(ResponseType responseType) {
        // Records the response before notifying the listener. IGNORED and ISSUE_REPORTED notify
        // nothing in this switch.
        mResponseType = responseType;
        onRespondedCommon();
        if (mRatingEventListener != null) {
            switch (responseType) {
                case RATED:
                    Log.d(TAG, "RATE IT! button clicked");
                    mRatingEventListener.onAppRated();
                    break;

                case FEEDBACK_GIVEN:
                    Log.d(TAG, "App Feedback submitted");
                    mRatingEventListener.onFeedbackGiven();
                    break;
            }
        }
    }

    /**
     * User responded to the app give feedback.
     */
    public void onResponded(ResponseType responseType, String feedback) {
        // Only FEEDBACK_GIVEN reaches the listener from this overload.
        mResponseType = responseType;
        onRespondedCommon();
        if (mRatingEventListener != null) {
            switch (responseType) {
                case FEEDBACK_GIVEN:
                    Log.d(TAG, "App Feedback submitted");
                    mRatingEventListener.onFeedbackGiven(feedback);
                    break;
            }
        }
    }

    private void onRespondedCommon() {
        // Starts the 100-day interval and clears the weight and retry count. None of this is saved
        // until saveTriggerData runs.
        mLastResponseTime = System.currentTimeMillis();
        resetTriggers();
        mBlockTillUpdate = true;
    }

    /**
     * <p>
     * Add the observers from the activity. When there is any update on triggers then observers will be notified.
     * </p>
     */
    public void addTriggerObserver(RatingEventListener ratingEventListener, boolean isEventGeneratedAfterTheAppLaunch) {
        mRatingEventListener = ratingEventListener;
        // A new listener is checked at once, so a dialog that came due while none was registered
        // shows on registration.
        if (shouldShowRatingDialog(isEventGeneratedAfterTheAppLaunch)) {
            if (mRatingEventListener != null) {
                mRatingEventListener.showRatingDialog();
            }
        }
    }

    public void removeTriggerObserver() {
        mRatingEventListener = null;
        // Persists the current state when the listener is removed.
        saveTriggerData();
    }

    @VisibleForTesting
    public void setListener(RatingEventListener ratingEventListener) {
        mRatingEventListener = ratingEventListener;
    }

    @VisibleForTesting
    void resetValuesForTest() {
        resetTriggers();
        mLastResponseTime = 0;
        mIsFirstInstall = true;
        mBlockTillUpdate = false;
        mLastShownTime = 0;
        mResponseType = ResponseType.NO_RESPONSE;
    }

    private void saveTriggerData() {
        // Skipped until preferences are opened. The crash time is not written here;
        // updateLastCrashTime stores it.
        if (mPreferences != null) {
            Log.d(TAG, "Trigger data saved");
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putFloat(ACCUMULATED_WEIGHT, mTotalWeight);
            editor.putLong(LAST_RESPONSE_TIME, mLastResponseTime);
            editor.putInt(RETRY_COUNT, mRetryCount);
            editor.putBoolean(BLOCK_TILL_UPDATE, mBlockTillUpdate);
            // Stored by explicit value rather than ordinal, so reordering the enum keeps saved
            // data readable.
            editor.putInt(LAST_RESPONE_TYPE, mResponseType.getValue());
            editor.putLong(LAST_SHOWN_TIME, mLastShownTime);
            editor.apply();
        }
    }

    /**
     * User clicked report issue.
     */
    public void reportIssue() {
        // Records the response before asking the listener to report the issue.
        onResponded(ResponseType.ISSUE_REPORTED);
        if (mRatingEventListener != null) {
            Log.d(TAG, "Report issue clicked");
            mRatingEventListener.reportIssue();
        }
    }

    /**
     * <p>
     * This enum is used to set the enum value to preference type instead of ordinal.
     * </p>
     */
    enum ResponseType {
        /**
         * These numbers are persisted; changing one leaves earlier saved values unmatched.
         */
        NO_RESPONSE(11),
        RATED(22),
        FEEDBACK_GIVEN(33),
        IGNORED(44),
        ISSUE_REPORTED(55);

        private int value;

        ResponseType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
