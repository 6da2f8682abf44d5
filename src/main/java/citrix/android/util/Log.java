/*
 * Routes the error, info, warning and wtf log calls through static counterparts with the same
 * signatures as the platform log, returning the platform's int result.
 */
package citrix.android.util;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link android.util.Log}; each call is passed on to the real log.
 */
public class Log {

    @InterceptMethod
    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    /**
     * With this overload the platform appends the stack trace of tr to the logged message.
     */
    @InterceptMethod
    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    @InterceptMethod
    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    @InterceptMethod
    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    @InterceptMethod
    public static int wtf(String tag, String msg) {
        return android.util.Log.wtf(tag, msg);
    }
}
