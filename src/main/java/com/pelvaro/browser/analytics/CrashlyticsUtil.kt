/*
 * Attaches device and enrollment context to Firebase Crashlytics crash reports as custom keys.
 * Each value comes from a helper check run on the given Context.
 */
package com.pelvaro.browser.analytics

import android.content.Context

import com.pelvaro.util.Util
import com.pelvaro.worx.sdk.MDXApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlin.jvm.JvmStatic

object CrashlyticsUtil {
    private const val KEY_IS_SECUREHUB_ENROLLED = "SecureHub Enrolled"
    private const val KEY_IS_SECUREHUB_INSTALLED = "SecureHub Installed"
    private const val SECUREHUB_PACKAGE_NAME = "com.zenprise"
    private const val KEY_SECUREHUB_VERSION = "SecureHub Version"
    private const val KEY_IS_SHARED_DEVICE = "Shared Device"
    private const val KEY_CUSTOMER_ID = "Customer ID"

    /**
     * Fetched once when the object is initialized, then reused by every call.
     */
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Adds all the custom keys with crash reports
     */
    @JvmStatic
    fun addCustomKeysWithCrashlytics(context: Context) {
        // Crashlytics overwrites keys that are set again, so calling this again refreshes each
        // value. Customer ID holds what Util.getDomainFromEmail derives from the account email.
        crashlytics.setCustomKey(
            KEY_CUSTOMER_ID,
            Util.getDomainFromEmail(Util.getEmailAddress(context))
        )
        // Installed flag and version are both looked up against the same package-name constant.
        crashlytics.setCustomKey(
            KEY_IS_SECUREHUB_INSTALLED,
            Util.isInstalledOnDevice(context, SECUREHUB_PACKAGE_NAME)
        )
        crashlytics.setCustomKey(
            KEY_SECUREHUB_VERSION,
            Util.getAppVersion(context, SECUREHUB_PACKAGE_NAME)
        )
        crashlytics.setCustomKey(KEY_IS_SECUREHUB_ENROLLED, MDXApplication.isManaged(context))
        crashlytics.setCustomKey(KEY_IS_SHARED_DEVICE, Util.isSharedDevice(context))
    }
}
