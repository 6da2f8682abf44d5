/*
 * Stand-in for the Intune MAM SDK (com.microsoft.intune.mam), which is not served here.
 */
package com.microsoft.intune.mam.client.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Counterpart of android.app.PendingIntent's factories; it hands the request to the framework.
 */
public final class MAMPendingIntent {

    private MAMPendingIntent() {
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
