/*
 * Finds which of the two fixed components SF_PHONE and SF_TABLET resolves on the device, checking
 * the phone one first. It also exposes the extra key name for a shared file name.
 * isShareFileAccessGranted only reports whether either lookup succeeded.
 */
package com.pelvaro.util;

import android.content.ComponentName;
import android.content.Context;

import citrix.android.content.pm.PackageManager;

public class SharefileUtils {
    private static final String SF_KEY = "com.sharefile.mobile.shared.fileName";
    public static final ComponentName SF_PHONE = new ComponentName("com.sharefile.mobile", "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");
    public static final ComponentName SF_TABLET = new ComponentName("com.sharefile.mobile.tablet", "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");

    public static boolean isShareFileAccessGranted(Context context) {
        return getShareFileComponent(context) != null;
    }

    public static ComponentName getShareFileComponent(Context context) {
        android.content.pm.PackageManager packageManager = citrix.android.content.Context.getPackageManager(context);
        ComponentName component = null;
        try {
            // 128 is GET_META_DATA; the returned info is discarded, and only a
            // NameNotFoundException, meaning absence, matters.
            PackageManager.getActivityInfo(packageManager, SF_PHONE, 128);
            component = SF_PHONE;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            try {
                PackageManager.getActivityInfo(packageManager, SF_TABLET, 128);
                component = SF_TABLET;
            } catch (android.content.pm.PackageManager.NameNotFoundException e2) {
                // Neither the phone nor the tablet app is installed.
            }
        }
        // Null when neither component resolves.
        return component;
    }

    public static String getFilenameKey() {
        return SF_KEY;
    }
}
