/*
 * Writes the interception layer's messages through one shared instance; each level method passes
 * its tag and message straight to the matching android.util.Log call.
 */
package com.pelvaro.mdx.plugins;

import android.util.Log;

/**
 * The interception layer's log, written to the platform log.
 */
public class Logging {

    private static final Logging plugin = new Logging();

    public static Logging getPlugin() {
        return plugin;
    }

    /**
     * Detail is the verbose level and goes to Log.v.
     */
    public void Detail(String tag, String message) {
        Log.v(tag, message);
    }

    public void Debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void Info(String tag, String message) {
        Log.i(tag, message);
    }

    public void Warning(String tag, String message) {
        Log.w(tag, message);
    }

    public void Error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
