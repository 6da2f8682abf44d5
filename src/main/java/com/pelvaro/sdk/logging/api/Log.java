/*
 * Every public level call, and every Logger, goes through write, which tests the targets mask
 * separately for logcat and for the file. A file line is appended to LOG_FILE_NAME in the log
 * directory, opening and closing the file for each line. One lock guards the directory, the
 * attributes and the file writes, so lines from different threads do not interleave in the file.
 * Attributes keep their insertion order, and they are handed out as copies.
 */
package com.pelvaro.sdk.logging.api;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's log sink, with android.util.Log's calls. Targets are a bit mask: 1 sends lines to
 * logcat, 2 appends them (DEBUG and above) to the log file in the folder set by
 * {@link #setLogDirectory}.
 */
public class Log
{
    /**
     * These are aliases of the platform values, so a level passes straight to
     * android.util.Log.println and appears in the file as its number, e.g. WARN as 5.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * These are bits: 3 turns on both targets, and 0 turns off logging.
     */
    public static final int TARGET_LOGCAT = 1;
    public static final int TARGET_FILE = 2;

    public static final String LOG_FILE_NAME = "sdk.log";

    private static final Object lock = new Object();
    /**
     * The default is logcat only; file output needs both the TARGET_FILE bit and a directory.
     */
    private static int targets = TARGET_LOGCAT;
    private static File logDirectory;
    /**
     * Setting an existing name again updates its value but keeps its first position.
     */
    private static final Map<String, String> attributes = new LinkedHashMap<>();

    public static void setTargets(int newTargets)
    {
        targets = newTargets;
    }

    public static int getTargets()
    {
        return targets;
    }

    public static void setLogDirectory(File directory)
    {
        synchronized (lock)
        {
            logDirectory = directory;
        }
    }

    public static File getLogDirectory()
    {
        return logDirectory;
    }

    /**
     * Attributes are written to the log file as lines of their own, so a support bundle carries
     * them.
     */
    public static void setAttribute(String name, String value)
    {
        synchronized (lock)
        {
            attributes.put(name, value);
        }
        // write takes the lock itself, so it is called after the lock is released; the attribute
        // line also goes to logcat when that target is on.
        write(INFO, "Attribute", name + " = " + value, null);
    }

    public static Map<String, String> getAttributes()
    {
        synchronized (lock)
        {
            // A copy, so callers can iterate without holding the lock.
            return new LinkedHashMap<>(attributes);
        }
    }

    static void write(int level, String tag, String message, Throwable throwable)
    {
        if ((targets & TARGET_LOGCAT) != 0)
        {
            if (throwable == null)
            {
                // String.valueOf turns a null message into the text null.
                android.util.Log.println(level, tag, String.valueOf(message));
            }
            else
            {
                // The stack trace goes on the lines after the message.
                android.util.Log.println(level, tag, message + '\n' + android.util.Log.getStackTraceString(throwable));
            }
        }
        // VERBOSE (2) never reaches the file; DEBUG (3) and higher do.
        if ((targets & TARGET_FILE) != 0 && level >= DEBUG)
        {
            synchronized (lock)
            {
                // With no directory set, the line is dropped silently. mkdirs creates any missing
                // parents, and if it fails the line is dropped too.
                if (logDirectory != null && (logDirectory.isDirectory() || logDirectory.mkdirs()))
                {
                    // FileWriter opens in append mode; try-with-resources closes the file after
                    // each line.
                    try (PrintWriter out = new PrintWriter(new FileWriter(new File(logDirectory, LOG_FILE_NAME), true)))
                    {
                        // The line is timestamp, numeric level, tag and message, e.g. for w("Net",
                        // "timeout") the line is "<timestamp> 5 Net: timeout".
                        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                                + " " + level + " " + tag + ": " + message);
                        if (throwable != null)
                        {
                            throwable.printStackTrace(out);
                        }
                    }
                    catch (IOException e)
                    {
                        // Reported straight to logcat and not through write.
                        android.util.Log.w("Log", "Cannot write the log file", e);
                    }
                }
            }
        }
    }

    /**
     * A level outside VERBOSE..ASSERT is never loggable.
     */
    public static boolean isLoggable(String tag, int level)
    {
        // A null tag is checked as "".
        return level >= VERBOSE && level <= ASSERT && android.util.Log.isLoggable(tag == null ? "" : tag, level);
    }

    public static String getStackTraceString(Throwable throwable)
    {
        return android.util.Log.getStackTraceString(throwable);
    }

    public static void v(String tag, String message) { write(VERBOSE, tag, message, null); }
    public static void v(String tag, String message, Throwable throwable) { write(VERBOSE, tag, message, throwable); }
    public static void d(String tag, String message) { write(DEBUG, tag, message, null); }
    public static void d(String tag, String message, Throwable throwable) { write(DEBUG, tag, message, throwable); }
    public static void i(String tag, String message) { write(INFO, tag, message, null); }
    public static void i(String tag, String message, Throwable throwable) { write(INFO, tag, message, throwable); }
    public static void w(String tag, String message) { write(WARN, tag, message, null); }
    public static void w(String tag, String message, Throwable throwable) { write(WARN, tag, message, throwable); }
    /**
     * This overload sends an empty message, so only the stack trace carries content.
     */
    public static void w(String tag, Throwable throwable) { write(WARN, tag, "", throwable); }
    public static void e(String tag, String message) { write(ERROR, tag, message, null); }
    public static void e(String tag, String message, Throwable throwable) { write(ERROR, tag, message, throwable); }
    public static void wtf(String tag, String message) { write(ASSERT, tag, message, null); }
    public static void wtf(String tag, String message, Throwable throwable) { write(ASSERT, tag, message, throwable); }
    public static void wtf(String tag, Throwable throwable) { write(ASSERT, tag, "", throwable); }
}
