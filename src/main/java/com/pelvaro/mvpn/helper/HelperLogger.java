package com.pelvaro.mvpn.helper;

import android.util.Log;

import com.pelvaro.sdk.appcore.model.TunnelState;

/**
 * Logger of the tunnel helpers. logger writes under its own tag, instance under the caller's;
 * both are the same object.
 */
public class HelperLogger {
    private static final String TAG = "MVPN-Helper";

    public static final HelperLogger logger = new HelperLogger();
    public static final HelperLogger instance = logger;

    private HelperLogger() {
    }

    public void info(String message) {
        info(TAG, message);
    }

    public void debug5(String message) {
        debug5(TAG, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void debug5(String tag, String message) {
        Log.d(tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void warning(String tag, String message) {
        Log.w(tag, message);
    }

    /** The state of a tunnel that is not running: no proxy, nothing listening. */
    public static TunnelState getDefaultState() {
        return TunnelState.builder().id(System.currentTimeMillis()).proxyId(null).proxyPort(-1)
                .mitmSocketListening(false).nsgCookieExpired(false).build();
    }
}
