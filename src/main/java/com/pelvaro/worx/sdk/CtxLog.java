package com.pelvaro.worx.sdk;

import android.content.Context;

import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.logging.api.Log;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's entry to the SDK log: start file logging, tag the log with attributes, and zip the
 * log files for a support bundle.
 */
public class CtxLog
{
    private static final Logger logger = Logger.getLogger("CtxLog");

    private CtxLog()
    {
    }

    /**
     * @param logcatOnly true keeps the log in logcat only; false also writes the log file
     */
    public static void initialize(Context context, boolean logcatOnly)
    {
        CoreSdk.getInstance(context).loggingSetTargets(logcatOnly ? Log.TARGET_LOGCAT : Log.TARGET_LOGCAT | Log.TARGET_FILE);
    }

    public static void setAttribute(String name, String value)
    {
        Log.setAttribute(name, value);
    }

    /**
     * Zips every file of the log folder, plus the attributes, into the file at zipPath.
     *
     * @return the zip file, or null when there is no log folder or writing fails
     */
    public static File zipLogFiles(String zipPath)
    {
        File logDirectory = Log.getLogDirectory();
        File[] logFiles = logDirectory == null ? null : logDirectory.listFiles();
        if (logFiles == null)
        {
            logger.warning("No log folder to zip");
            return null;
        }
        File zipFile = new File(zipPath);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)))
        {
            for (File logFile : logFiles)
            {
                if (!logFile.isFile())
                {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(logFile.getName()));
                try (InputStream in = new FileInputStream(logFile))
                {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0)
                    {
                        zip.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("attributes.txt"));
            for (Map.Entry<String, String> attribute : Log.getAttributes().entrySet())
            {
                zip.write((attribute.getKey() + " = " + attribute.getValue() + "\n").getBytes());
            }
            zip.closeEntry();
        }
        catch (IOException e)
        {
            logger.error("Failed to zip the log files", e);
            return null;
        }
        return zipFile;
    }
}
