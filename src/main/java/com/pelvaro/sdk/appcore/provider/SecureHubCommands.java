package com.pelvaro.sdk.appcore.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.sdk.apputils.api.AppUtils;

/**
 * Numbered commands to the management app's MDX provider:
 * content://&lt;MDX authority&gt;/command/&lt;number&gt;, with the arguments as selection arguments.
 * Command 15 answers the settings bundle (Base64 parcel, column 0).
 */
class SecureHubCommands
{
    public static final String[] defaultArguments = new String[0];

    private SecureHubCommands()
    {
    }

    public static Cursor query(Context context, int command, String[] arguments, String selection)
    {
        Uri uri = new Uri.Builder().scheme("content").authority(AppUtils.getSHMDXProviderAuthority())
                .appendPath("command").appendPath(String.valueOf(command)).build();
        return citrix.android.content.ContentResolver.query(citrix.android.content.Context.getContentResolver(context),
                uri, null, selection, arguments, null);
    }
}
