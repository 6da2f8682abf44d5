/*
 * Reports whether the running device's API level, read from Build.VERSION.SDK_INT, is at or above
 * a given Android release, so callers can branch on what the platform offers.
 */
package com.pelvaro.authmanagerlite.common

import android.os.Build

class SdkVersionChecker {

    fun isMarshmallowOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun isPieOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }

    fun isQOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    fun isNougatOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    fun isFeatureDisabled(): Boolean {
        return false
    }

    fun isExternalStorage(): Boolean {
        return "internal" == "external"
    }
}
