/*
 * Each Logger holds a tag and forwards every call to Log.write with it. enter and exit write trace
 * lines at VERBOSE. The named levels map onto Log levels: debug1 and debug3 use DEBUG, and debug10
 * and detail use VERBOSE. getLogger returns a new instance on each call, and setTag changes the
 * tag for all later lines of that instance.
 */
package com.pelvaro.sdk.logging.api;

import java.util.Arrays;

/**
 * The SDK's named logger. Each level goes to logcat under the logger's tag and, when the file
 * target is on, to the SDK log file (see {@link Log}).
 */
public class Logger
{
    private String tag;

    private Logger(String tag)
    {
        this.tag = tag;
    }

    public static Logger getLogger(String tag)
    {
        return new Logger(tag);
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public void enter(String method, Object... args)
    {
        // For example, enter("open", "a", 2) writes "enter open [a, 2]"; with no arguments it
        // writes just "enter open".
        Log.write(Log.VERBOSE, tag, "enter " + method + format(args), null);
    }

    public void exit(String method, Object... args)
    {
        Log.write(Log.VERBOSE, tag, "exit " + method + format(args), null);
    }

    public void entering(String method, Object... args)
    {
        enter(method, args);
    }

    public void exiting(String method, Object... args)
    {
        exit(method, args);
    }

    public void critical(String message, Object... args)
    {
        log(Log.ASSERT, message, args);
    }

    public void error(String message, Object... args)
    {
        log(Log.ERROR, message, args);
    }

    public void warning(String message, Object... args)
    {
        log(Log.WARN, message, args);
    }

    public void info(String message, Object... args)
    {
        log(Log.INFO, message, args);
    }

    public void debug1(String message, Object... args)
    {
        log(Log.DEBUG, message, args);
    }

    public void debug3(String message, Object... args)
    {
        log(Log.DEBUG, message, args);
    }

    public void debug10(String message, Object... args)
    {
        log(Log.VERBOSE, message, args);
    }

    public void detail(String message, Object... args)
    {
        log(Log.VERBOSE, message, args);
    }

    /**
     * A trailing Throwable is logged with its stack trace; any other arguments follow the message.
     */
    private void log(int level, String message, Object[] args)
    {
        Throwable throwable = null;
        // For example, error("Save failed", 7, e) logs "Save failed [7]" with e's stack trace, and
        // error("Save failed", e) logs only "Save failed" with the trace.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable)
        {
            throwable = (Throwable) args[args.length - 1];
            // Copying leaves the caller's array unchanged.
            args = Arrays.copyOf(args, args.length - 1);
        }
        // Arrays.toString prints a nested array argument by identity, unlike format, which expands
        // it.
        Log.write(level, tag, args.length == 0 ? message : message + " " + Arrays.toString(args), throwable);
    }

    private static String format(Object[] args)
    {
        // deepToString also expands nested arrays inside the arguments.
        return args.length == 0 ? "" : " " + Arrays.deepToString(args);
    }
}
