/*
 * Reports whether an active device admin has the package named by the constant and is also the
 * profile owner.
 */
package com.pelvaro.mweutils

import android.annotation.TargetApi
import android.app.admin.DevicePolicyManager
import android.content.Context

const val PACKAGE_WORK_PROFILE_GOOGLE = "com.google.android.apps.work.clouddpc"

@TargetApi(21)
fun isWorkspaceWorkProfileMode(context: Context): Boolean {
    val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    // A null admin list makes the safe call yield null, so the result is false.
    return devicePolicyManager.activeAdmins?.find {
        it.packageName == PACKAGE_WORK_PROFILE_GOOGLE &&
                devicePolicyManager.isProfileOwnerApp(it.packageName)
    } != null
}
