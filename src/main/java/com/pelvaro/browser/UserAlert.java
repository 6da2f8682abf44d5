package com.pelvaro.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Toast;

import com.pelvaro.Log;

import java.util.Locale;

/**
 * Shows toasts and logs what the user is shown. Log lines use English strings from the context
 * built by initialize().
 */
public class UserAlert {
    private static final String TAG = "UserAlert";
    /**
     * Stays null until initialize() runs, and getResourceStringInEN() reads resources through it.
     */
    private static Context mLocalContext;

    public static void initialize(Context context) {
        // Keep an English-locale context so logged strings are always in English
        Resources res = citrix.android.content.Context.getResources(context);
        Configuration conf = res.getConfiguration();
        // Copies the configuration so that changing the locale does not alter the configuration
        // object the app's resources already hold.
        conf = new Configuration(conf);
        conf.locale = Locale.ENGLISH;
        mLocalContext = citrix.android.content.Context.createConfigurationContext(context, conf);
    }

     /**
     * Show a toast message and will always display a log line too
     * @param msg message to show to the user
     * @param duration 0 for short and 1 for long. It will be
     * passed to makeText() as well and show accordingly
     */
    public static void showToast(Context context, String msg, int duration) {
        Log.i(TAG, "Showing toast '" + msg + "'");
        if (context != null) {
            Log.i(TAG, "Showing toast for context " + context.getClass().getName());
        }
        Toast.makeText(context, msg, duration).show();
    }

    /**
     * Show a toast message and will always display a log line too
     * @param msg resource id of the string to show
     * @param duration 0 for short and 1 for long. It will be
     * passed to makeText() as well and show accordingly
     */
    public static void showToast(Context context, int msg, int duration) {
        // The toast text uses the caller's locale. Only the log line uses the English context.
        String str = citrix.android.content.Context.getString(context, msg);
        Log.i(TAG, "Showing toast '" + getResourceStringInEN(msg) + "'");
        Toast.makeText(context, str, duration).show();
    }

    /**
     * Calls the showToast() with default duration set to short
     * @param msg resource id of the string to show
     */
    public static void showToast(Context context, int msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Log that an alert dialog is shown to the user
     * @param resId resource string id of the text shown to the user
     */
    public static void logAlertDialog(int resId) {
        Log.i(TAG, "Showing AlertDialog '" + getResourceStringInEN(resId) + "'");
    }

    /**
     * Log that an DialogFragment is shown to the user
     * @param resId resource string id of the text shown to the user
     */
    public static void logDialogFragment(int resId) {
        Log.i(TAG, "Showing AlertDialog '" + getResourceStringInEN(resId) + "'");
    }

    /**
     * Log that a sheet is shown to the user
     * @param resId resource string id of the text shown to the user
     */
    public static void logSheet(int resId) {
        Log.i(TAG, "Showing Sheet '" + getResourceStringInEN(resId) + "'");
    }

    /**
     * Log that an alert dialog is shown to the user
     * @param resId resource string id of the title text shown to the user
     * @param msgResId resource string id of the message text shown to the user
     */
    public static void logAlertDialog(int resId, int msgResId) {
        Log.i(TAG, "Showing AlertDialog '" + getResourceStringInEN(resId) +
                ":" + getResourceStringInEN(msgResId) + "'");
    }

    /**
     * Returns "" for id 0 or a missing resource, so these logging calls do not throw for such ids.
     */
    private static String getResourceStringInEN(int resId) {
        String str = "";
        // Resource id 0 never names a resource, so the lookup is skipped.
        if (resId != 0) {
            try {
                str = citrix.android.content.Context.getResources(mLocalContext).getString(resId);
            } catch (Resources.NotFoundException nfe) {
                // Ignore
            }
        }
        return str;
    }
}
