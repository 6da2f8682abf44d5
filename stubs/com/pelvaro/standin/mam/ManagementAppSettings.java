/*
 * Stand-in for the management companion app (package com.zenprise), which cannot be had here.
 * Its settings: a JSON file of what the management app would hold for this app (policies, user,
 * account type, client properties, gateway, its pinned keys and accepted certificates, ticket).
 * A run names the file with the system property pelvaro.standin.mam.settings; otherwise it is
 * standin-mam-settings.json in the app's files folder. The providers read the file on every
 * request, so a change to it is served at once; settingsChanged() tells the app, as the
 * management app does when it pushes new policies.
 */
package com.pelvaro.standin.mam;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ManagementAppSettings
{
    public static final String SETTINGS_PROPERTY = "pelvaro.standin.mam.settings";
    public static final String SETTINGS_FILE = "standin-mam-settings.json";
    public static final String MDX_AUTHORITY = "com.pelvaro.work.MDXProvider";

    private ManagementAppSettings()
    {
    }

    public static File file(Context context)
    {
        String path = System.getProperty(SETTINGS_PROPERTY);
        return path != null ? new File(path) : new File(context.getFilesDir(), SETTINGS_FILE);
    }

    /**
     * @return the settings, or null when there is no settings file (the app is not managed)
     */
    public static JSONObject read(Context context)
    {
        File file = file(context);
        if (!file.isFile())
        {
            return null;
        }
        try (InputStream in = new FileInputStream(file))
        {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length)
            {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0)
                {
                    break;
                }
                read += n;
            }
            return new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException e)
        {
            android.util.Log.e("StandInMam", "Unreadable settings file " + file, e);
            return null;
        }
    }

    public static void write(Context context, JSONObject settings) throws IOException
    {
        File file = file(context);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Cannot create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(settings.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Announces changed settings to the managed app, through its observers of the MDX provider.
     */
    public static void settingsChanged(Context context)
    {
        context.getContentResolver().notifyChange(Uri.parse("content://" + MDX_AUTHORITY + "/appRefresh"), null);
    }
}
