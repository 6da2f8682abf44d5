package com.pelvaro.sdk.core.api;

import android.content.Context;

import com.pelvaro.sdk.logging.api.Log;

import java.io.File;

/**
 * Process-wide SDK core: where the SDK's log goes. {@link #initialize} points the log file at the
 * app's files folder; SecureStorageProvider calls it by name.
 */
public class CoreSdk
{
    public static final String LOG_FOLDER = "logs";

    private static CoreSdk instance;

    private CoreSdk()
    {
    }

    public static synchronized void initialize(Context context)
    {
        if (Log.getLogDirectory() == null)
        {
            Log.setLogDirectory(new File(context.getFilesDir(), LOG_FOLDER));
        }
    }

    public static synchronized CoreSdk getInstance(Context context)
    {
        initialize(context);
        if (instance == null)
        {
            instance = new CoreSdk();
        }
        return instance;
    }

    /**
     * @param targets bit mask of {@link Log#TARGET_LOGCAT} and {@link Log#TARGET_FILE}
     */
    public void loggingSetTargets(int targets)
    {
        Log.setTargets(targets);
    }
}
