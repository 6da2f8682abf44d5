/*
 * Works out how the device is managed by reading DevicePolicyManager's active admins and returns
 * the mode together with the admin package that decided it. A missing service or an empty admin
 * list gives PERSONAL with an empty package. Otherwise admins are checked in list order and the
 * first one that is a profile owner, a device owner or the fixed package name wins. If none of
 * them matches, the result is LEGACY_DEVICE_ADMIN for the last admin checked.
 */
package com.pelvaro.sdk.appcore.implementation;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.List;

public class AndroidEnterpriseProfileResolver {

    private static final Logger logger = Logger.getLogger("AndroidEnterpriseProfile");

    public static ProfileInfo resolveProfileInfo(@NonNull Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) citrix.android.content.Context.getSystemService(context, Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) {
            logger.error("DevicePolicyManager is null");
            return new ProfileInfo(ManagementMode.PERSONAL, "");
        }
        // The platform returns null when no admin is active, so null and an empty list are both
        // handled as PERSONAL.
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins == null || admins.isEmpty()) {
            logger.debug1("No active admins found");
            return new ProfileInfo(ManagementMode.PERSONAL, "");
        }
        // This is overwritten on each pass and keeps its value after the loop. For example, admins
        // [p1, p2] with no match end as LEGACY_DEVICE_ADMIN for p2.
        String packageName = "";
        for (ComponentName admin : admins) {
            packageName = admin.getPackageName();
            // For one package, profile owner is tested before device owner, and an earlier admin
            // in the list beats any later one.
            if (dpm.isProfileOwnerApp(packageName)) {
                logger.debug1("Work Profile");
                return new ProfileInfo(ManagementMode.WORK, packageName);
            }
            else if (dpm.isDeviceOwnerApp(packageName)) {
                logger.debug1("Device Owner");
                return new ProfileInfo(ManagementMode.DEVICE_OWNER, packageName);
            }
            else if ("com.zenprise".equals(packageName)) {
                logger.debug1("AndroidEnterpriseProfile", "Secure Hub is the Legacy Device Admin");
                return new ProfileInfo(ManagementMode.LEGACY_DEVICE_ADMIN, packageName);
            }
        }
        // Reached only when the list is non-empty and no admin matched any of the three checks.
        logger.debug1(packageName + " is the Legacy Device Admin");
        return new ProfileInfo(ManagementMode.LEGACY_DEVICE_ADMIN, packageName);
    }
}
