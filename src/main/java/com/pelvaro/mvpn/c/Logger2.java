/*
 * Passes each message straight to android.util.Log at the matching priority under the caller's
 * tag.
 */
package com.pelvaro.mvpn.c;

import android.util.Log;

/**
 * Logger of the older tunnel stack (MAM/Android/AuthSSO/proxy).
 */
public class Logger2 {
    /**
     * One shared instance with no state, so callers on any thread use it alike.
     */
    private static final Logger2 instance = new Logger2();

    private Logger2() {
    }

    public static Logger2 getInstance() {
        return instance;
    }

    public void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
