package com.pelvaro.APIContainment.aspects;

import android.util.Log;

/** The log that the interception layer writes its join points to. */
public final class AspectLogger {

    private AspectLogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
