package com.pelvaro.tnps;

import android.content.Context;
import android.content.pm.PackageInfo;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.tnpscommon.RatingTriggerManager;
import com.pelvaro.util.Util;

/**
 * <p>
 * Helper utility class for post event to tNPS module.
 * </p>
 *
 * @hide
 * @exclude
 **/
public class TNPSHelper {

    /**
     * Number of events of one kind that alone reach the trigger threshold; getEventWeight turns
     * this into a per-event weight.
     */
    private static final int EVENT_APP_LAUNCH_TRIGGER_COUNT = 3; // APP LAUNCH
    private static final int EVENT_APP_URL_TRIGGER_COUNT = 5;  //APP URL



    /**
     * <p>
     * TNPS events what are used. Based on post events, weight is calculated and
     * update the total accumulated of the events. If trigger threshold is reached,
     * application will display TNPS dialog.
     * </p>
     */
    public enum TNPSEvents {
        /**
         * APP LAUNCH event. Each event will have some weight.
         */
        APP_LAUNCH,
        /**
         * APP URL event. Each event will have some weight.
         */
        APP_URL,

    }

    /**
     * Weight is the threshold divided by the number of events needed to reach it. With a threshold
     * of 150, an app launch weighs 50 (three launches) and an app URL weighs 30 (five URLs).
     */
    public static float getEventWeight(TNPSEvents eventName) {
        float weightPerEvent = 0;
        switch (eventName) {
            case APP_LAUNCH:
                weightPerEvent = EVENT_APP_LAUNCH_TRIGGER_COUNT;
                break;
            case APP_URL:
                weightPerEvent = EVENT_APP_URL_TRIGGER_COUNT;
                break;
        }

        return RatingTriggerManager.getInstance().TRIGGER_THRESHOLD / weightPerEvent;
    }

    /**
     * <p>
     * This method is responsible for posting the events with weight. Also it updates the accumulated
     * value. If trigger threshold is reached, it displays the TNPS dialog.
     * </p>
     *
     * @param eventName          Name of the event
     * @param isEventGeneratedAfterTheAppLaunch true is the event has generated after app launch else false.
     * @return the accumulated weight of the posted events
     */
    public static float postEvent(TNPSEvents eventName, boolean isEventGeneratedAfterTheAppLaunch) {
        float weight = getEventWeight(eventName);
        // The weight is added and saved before the check, so the event that crosses the threshold
        // can show the dialog itself.
        float totalCount = RatingTriggerManager.getInstance().updateTotalWeight(weight);
        RatingTriggerManager.getInstance().onEventGenerated(isEventGeneratedAfterTheAppLaunch);
        return totalCount;
    }

    /**
     * <p>
     * API for updating the "last upgrade" time of the app.
     * </p>
     *
     * @param context App context
     * @return true if this is a fresh installation of the app
     */
    public static boolean updateVersionInfo(Context context) {
        // If the package lookup fails, the trigger state is not loaded and false is returned.
        boolean isFirstInstall = false;
        try {
            PackageInfo info = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context), citrix.android.content.Context.getPackageName(context), 0);
            long appInstalledOrUpgradedTime = info.lastUpdateTime;
            isFirstInstall = RatingTriggerManager.getInstance().updateVersionInfo(context, appInstalledOrUpgradedTime, Util.getCurrentUser(context));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return isFirstInstall;
    }

    /**
     * Check if report issue and send feedback in tnps dailog will fail.
     *
     * @param context Activity context
     */
    public static boolean willReportIssueAndSendFeedabackFail(Context context) {
        // True only when no secure mail is configured and no installed app handles a plain mail
        // intent.
        return  !Util.isSecureMailConfigured(context) &&
                !Util.isIntentResolved(Util.getMailIntent(null, null, null), citrix.android.content.Context.getPackageManager(context));
    }
}
