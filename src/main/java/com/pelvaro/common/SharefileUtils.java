/*
 * Finds which of several known packages exposes the account-select activity and builds a view
 * intent aimed at it. getShareFileComponent probes candidate components in a fixed order through
 * the package manager and treats NameNotFoundException as "not installed".
 * isShareFileAccessGranted and getSharefileIntent both use the one-argument lookup, so they only
 * consider SF_PHONE and SF_TABLET. The two-argument overload can switch to a separate pair of
 * packages, and isMailSFIntent recognises intents addressed to SECURE_MAIL_SF_COMPONENT.
 */
package com.pelvaro.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import citrix.android.content.pm.PackageManager;

public class SharefileUtils {

    public static final String SF_PACKAGE_NAME = "com.sharefile.mobile";
    public static final String SF_TABLET_PACKAGE_NAME = "com.sharefile.mobile.tablet";
    public static final String SF_XENMOBILE_PACKAGE_NAME =  "com.sharefile.xenmobile";
    public static final String SF_NON_XENMOBILE_PACKAGE_NAME = "com.pelvaro.sharefile";

    /**
     * Extra key under which getSharefileIntent passes the file name; callers read it through
     * getFilenameKey.
     */
    private static final String SF_KEY = "com.sharefile.mobile.shared.fileName";
    public static final ComponentName SF_PHONE = new ComponentName(SF_PACKAGE_NAME,
            "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");
    public static final ComponentName SF_TABLET = new ComponentName(SF_TABLET_PACKAGE_NAME,
            "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");
    public static final ComponentName SF_PLAYSTORE = new ComponentName(SF_XENMOBILE_PACKAGE_NAME,
            "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");
    public static final ComponentName SF_NON_XENMOBILE = new ComponentName(SF_NON_XENMOBILE_PACKAGE_NAME,
            "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");

    public static final ComponentName SECURE_MAIL_SF_COMPONENT = new ComponentName(
            "com.pelvaro.mail.droid", "com.pelvaro.email.activity.AttachFromShareFile");

    public static boolean isShareFileAccessGranted(Context context) {
        return getShareFileComponent(context) != null;
    }

    public static ComponentName getShareFileComponent(Context context) {
        ComponentName component;
        android.content.pm.PackageManager pkm = citrix.android.content.Context.getPackageManager(context);
        try {
            // Only whether the lookup throws matters; the returned ActivityInfo is discarded.
            // SF_PHONE wins when both the phone and tablet activities are present.
            PackageManager.getActivityInfo(pkm, SF_PHONE, android.content.pm.PackageManager.GET_META_DATA);
            component = SF_PHONE;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            try {
                PackageManager.getActivityInfo(pkm, SF_TABLET, android.content.pm.PackageManager.GET_META_DATA);
                component = SF_TABLET;
            } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
                component = null;
            }
        }
        return component;
    }

    /**
     * Get the ShareFile Component
     *
     * @param context - Application Context
     * @param preferPlayStore - Set true to check for com.sharefile.xenmobile first, then com.pelvaro.sharefile.
     * Set false to use the default lookup of {@link #getShareFileComponent(Context)}.
     * @return the installed ShareFile component, or null if none is found
     */
    public static ComponentName getShareFileComponent(Context context, Boolean preferPlayStore) {
        // preferPlayStore is a boxed Boolean, so passing null throws NullPointerException on
        // unboxing. When true, only SF_PLAYSTORE and then SF_NON_XENMOBILE are tried; the phone
        // and tablet components are not consulted even if neither of those is found.
        if (preferPlayStore) {
            ComponentName component;
            android.content.pm.PackageManager pkm = citrix.android.content.Context.getPackageManager(context);
            try {
                PackageManager.getActivityInfo(pkm, SF_PLAYSTORE, android.content.pm.PackageManager.GET_META_DATA);
                component = SF_PLAYSTORE;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                try {
                    PackageManager.getActivityInfo(pkm, SF_NON_XENMOBILE, android.content.pm.PackageManager.GET_META_DATA);
                    component = SF_NON_XENMOBILE;
                } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
                    component = null;
                }
            }
            return component;
        } else {
            return getShareFileComponent(context);
        }
    }

    public static Intent getSharefileIntent(Context context, Intent intent, String filename) {
        ComponentName cn = getShareFileComponent(context);
        if (cn != null) {
            // The new intent carries the caller's data URI and the file name under
            // getFilenameKey(), and grants the target read access to that URI.
            Intent sfIntent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW);
            citrix.android.content.Intent.setComponent(sfIntent, cn);
            citrix.android.content.Intent.setData(sfIntent, citrix.android.content.Intent.getData(intent));
            citrix.android.content.Intent.putExtra(sfIntent, SharefileUtils.getFilenameKey(), filename);
            // setFlags replaces any flags on sfIntent rather than adding to them, so
            // FLAG_GRANT_READ_URI_PERMISSION is the only flag set.
            citrix.android.content.Intent.setFlags(sfIntent, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return sfIntent;
        }
        return null;
    }

    public static boolean isMailSFIntent(Intent intent) {
        // Compares against the intent's explicit component; an intent with no component does not
        // match.
        return SECURE_MAIL_SF_COMPONENT.equals(citrix.android.content.Intent.getComponent(intent));
    }

    public static String getFilenameKey() {
        return SF_KEY;
    }
}
