package com.pelvaro.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.pelvaro.util.Util;

import java.util.concurrent.TimeUnit;

/**
 * Platform checks and helpers shared by the common views and the migration guide.
 */
public class Utilities {

    private Utilities() {
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isKitkatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isNetworkAvailable(Context context) {
        return Util.isNetworkAvailable(context);
    }

    public static Drawable getDrawable(Context context, int id) {
        return Util.getDrawable(context, id);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Time left of a grace period of gracePeriodHours that began at graceStartTime (ms since the
     * epoch), in whole hours or whole minutes; below 0 once the grace period is over.
     */
    public static long getTimeLeftForMigration(int gracePeriodHours, long graceStartTime, boolean inHours) {
        long timeLeft = graceStartTime + TimeUnit.HOURS.toMillis(gracePeriodHours) - System.currentTimeMillis();
        return inHours ? TimeUnit.MILLISECONDS.toHours(timeLeft) : TimeUnit.MILLISECONDS.toMinutes(timeLeft);
    }
}
