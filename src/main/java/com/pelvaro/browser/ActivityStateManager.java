/*
 * Keeps a process-wide count of started activities and adds CtxActivityStateMediaManager's counter
 * to it. When the total reaches 1 the app is treated as coming to the foreground, and when it
 * reaches 0 as going to the background. Each counter change is written to the downloads content
 * provider on one background thread. An orientation change seen in decrement suppresses these
 * transitions until the next increment. getInstance has to run before increment or decrement,
 * because decrement reads sActivity.
 */
package com.pelvaro.browser;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import citrix.android.content.ContentResolver;

import com.pelvaro.Log;
import com.pelvaro.browser.downloads.Downloads;
import com.pelvaro.browser.launchdarkly.LaunchDarkly;
import com.pelvaro.common.migration.CtxActivityStateMediaManager;
import com.pelvaro.common.util.Utilities;

/**
 * ActivityStateManager class
 * Counts started activities to detect the app coming to the foreground
 * or going to the background.
 */
public class ActivityStateManager {
    static final String TAG = "ActivityStateManager";
    private boolean mIsShowing = false;
    private boolean mComingFromDownloads = false;

    /**
     * Set by decrement when the stopping activity is rotating, and cleared by the next increment,
     * so a rotation's stop/start pair does not fire either callback.
     */
    private static boolean sIsActivityRotation = false;

    /**
     * A single thread runs the provider inserts one at a time, in the order they were submitted.
     */
    private static final ExecutorService sCounterExecutor = Executors.newSingleThreadExecutor();

    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    private static final long MIGRATION_LAUNCH_TIME_EXPIRE_LIMIT = (2 * 60 * 1000);  // 2 minutes in milliseconds

    /**
     * Only the first call uses activityCount; every call replaces sActivity with the given
     * activity.
     */
    public static ActivityStateManager getInstance(Activity activity, int activityCount) {
        if (sInstance == null) {
            synchronized (ActivityStateManager.class) {
                if (sInstance == null) {
                    sInstance = new ActivityStateManager(activity, activityCount);
                }
            }
        }
        sActivity = activity;
        return sInstance;
    }

    /**
     * Increments the activity counter
     */
    public void increment() {
        mCounter++;
        sendCounterValueToDownloadProvider();
        // Example: own counter 0→1 with a media counter of 0 gives a total of 1, so the foreground
        // callback runs unless a rotation is pending.
        if ((mCounter + CtxActivityStateMediaManager.getInstance().getCounter()) == 1 && !sIsActivityRotation) {
            onApplicationComingToForeground();
        } else if (sIsActivityRotation) {
            sIsActivityRotation = false;
        }
        // Escape this onStart if called when coming from downloads
        if (mComingFromDownloads) {
            mComingFromDownloads = false;
            mCounter--;
        }
    }

    /**
     * Decrements the activity counter
     */
    public void decrement() {
        // This is computed before the zero guard, so the rotation flag is updated even when the
        // counter is already 0.
        sIsActivityRotation = ((sActivity.getChangingConfigurations() &
          ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION );
        // Keeps mCounter from going negative.
        if (mCounter == 0)
            return;
        mCounter--;
        sendCounterValueToDownloadProvider();
        // Example: 1→0 with a media counter of 0 gives 0, which means background unless the
        // activity is rotating.
        if ((mCounter + CtxActivityStateMediaManager.getInstance().getCounter()) == 0 && !sIsActivityRotation) {
            onApplicationGoingToBackground();
        }
    }

    public void setShowing(boolean isShowing) {
        mIsShowing = isShowing;
    }

    public void setComingFromDownloadsPage() {
        mComingFromDownloads = true;
    }

    private ActivityStateManager(Activity activity, int activityCount) {
        sActivity = activity;
        mCounter = activityCount;
    }

    private void sendCounterValueToDownloadProvider() {
        // The value is read on the calling thread, so each insert carries the counter as it was
        // when the change happened.
        final ContentValues values = new ContentValues();
        values.put("migration", mCounter);
        sCounterExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentResolver.insert(citrix.android.app.Activity.getContentResolver(sActivity),
                  Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
            }
        });
    }

    private void onApplicationComingToForeground() {
        Log.d(TAG, "Application coming to foreground");
        LaunchDarkly.initAndCheck(sActivity, false);
        MobileBrowserApplication mobileBrowserApplication = (MobileBrowserApplication)
          MobileBrowserApplication.getCurrentApplicationContext();
        Log.d(TAG, "Not Showing migration guide because its a playstore app");
    }

    private void onApplicationGoingToBackground() {
        Log.d(TAG, "Application going to background");
    }

    /**
     * Whether the migration guide was never viewed or was last viewed
     * at least MIGRATION_LAUNCH_TIME_EXPIRE_LIMIT ago.
     */
    private boolean isMigrationLaunchTimeExpired() {
        boolean isMigrationLaunchTimeExpired = false;
        MobileBrowserApplication mobileBrowserApplication = (MobileBrowserApplication)
          MobileBrowserApplication.getCurrentApplicationContext();
        // A stored time of 0 means the guide has never been viewed.
        long migrationLaunchTime = mobileBrowserApplication.getPrefsInstance().
          getLong("last_migration_guide_viewed_time", 0);
        // Example: last viewed 90000 ms ago gives false; last viewed 120000 ms or more ago gives
        // true.
        if (((migrationLaunchTime == 0) ||
          ((System.currentTimeMillis() - migrationLaunchTime) >= MIGRATION_LAUNCH_TIME_EXPIRE_LIMIT))) {
            isMigrationLaunchTimeExpired = true;
        }
        return isMigrationLaunchTimeExpired;
    }

    private static ActivityStateManager sInstance;
    private static Activity sActivity;
    private int mCounter = 0;

    private boolean isGracePeriodExpired(int migrationCode, long graceStartDate) {
        final long timeLeftForMigration = Utilities.getTimeLeftForMigration(
          migrationCode, graceStartDate, true);
        // A result of exactly 0 counts as not expired; only a negative time left does.
        return (timeLeftForMigration < 0);
    }
}
