package com.pelvaro.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

import java.util.concurrent.TimeUnit;

/**
 * Platform checks and helpers shared by the common views and the migration guide. The common
 * library stands below the browser app, so it keeps its own copies of the app's
 * Util.isNetworkAvailable and Util.getDrawable.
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
        ConnectivityManager connectivityManager = (ConnectivityManager) citrix.android.content.Context.getSystemService(context, Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static Drawable getDrawable(Context context, int id) {
        return citrix.android.content.Context.getResources(context).getDrawable(id, citrix.android.content.Context.getTheme(context));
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
