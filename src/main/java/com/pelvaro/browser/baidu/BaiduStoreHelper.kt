/*
 * Decides whether to show a legal compliance dialog and records the user's acceptance. The
 * decision needs three things at once: the package's first install time equals its last update
 * time, the store-install test passes, and the acceptance flag in default shared preferences is
 * still unset. Showing the dialog replaces any earlier instance with the same tag. Accepting it
 * stores that flag before the caller's callback runs, so later checks treat the policy as
 * accepted.
 */
package com.pelvaro.browser.baidu

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View

import androidx.fragment.app.FragmentManager

import citrix.android.content.pm.PackageManager

import com.pelvaro.browser.R

object BaiduStoreHelper {
    /**
     * Boolean key in the default shared preferences; a missing entry reads as false, meaning not
     * accepted.
     */
    private const val PRIVACY_POLICY_KEY = "privacyPolicyKey"

    @JvmStatic
    fun shouldShowLegalComplianceDialog(activity: Activity) = isThisFreshAppInstall(activity) && isAppInstalledFromBaiduStore() && !privacyPolicyAccepted(activity)

    @JvmStatic
    fun isAppInstalledFromBaiduStore(): Boolean {
        // Baidu Store install detection is not implemented; always reports false.
        return false
    }

    @JvmStatic
    fun isThisFreshAppInstall(activity: Activity): Boolean {
        // Equal times mean the app has not been updated since it was installed; for example,
        // installed at 1000 and updated at 5000 gives 1000 != 5000, so this returns false.
        return getFirstInstallTime(activity) == getLastUpdateTime(activity)
    }

    @JvmStatic
    fun getFirstInstallTime(activity: Activity): Long {
        // Flags 0 asks for no extra package details; only the timestamp fields are read here and
        // in getLastUpdateTime.
        return PackageManager.getPackageInfo(citrix.android.app.Activity.getPackageManager(activity), citrix.android.app.Activity.getPackageName(activity), 0).firstInstallTime
    }

    @JvmStatic
    fun getLastUpdateTime(activity: Activity): Long {
        return PackageManager.getPackageInfo(citrix.android.app.Activity.getPackageManager(activity), citrix.android.app.Activity.getPackageName(activity), 0).lastUpdateTime
    }

    @JvmStatic
    fun privacyPolicyAccepted(activity: Activity) = getDefaultSharedPreference(activity).getBoolean(PRIVACY_POLICY_KEY, false)

    private fun updatePrivacyPolicyPreference(activity: Activity) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putBoolean(PRIVACY_POLICY_KEY, true)
        // apply writes to disk in the background, but the in-memory value is visible to
        // privacyPolicyAccepted straight away.
        editor.apply()
    }

    @JvmStatic
    fun getDefaultSharedPreference(activity: Activity): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

    @JvmStatic
    fun showLegalComplianceDialog(activity: Activity, fragmentManager: FragmentManager, onAcceptButtonClick: () -> Unit) {
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Removing any dialog already under this tag in the same transaction keeps a single copy
        // on screen.
        val prevFrag = fragmentManager.findFragmentByTag("BaiduLegalComplianceDialogFragment")
        if (prevFrag != null) {
            fragmentTransaction.remove(prevFrag)
        }
        // Adding to the back stack lets back navigation reverse this transaction.
        fragmentTransaction.addToBackStack(null)

        val descKey = citrix.android.app.Activity.getString(activity, R.string.legal_compliance_heading)
        val privacyKeyURL = citrix.android.app.Activity.getString(activity, R.string.privacy_policies_url)
        val baiduComplianceDialogFragment = BaiduLegalComplianceDialogFragment.newInstance(R.layout.baidu_legal_compliance_dialog, descKey, privacyKeyURL)
        // The flag is stored before the caller's callback, so the callback already sees the policy
        // as accepted.
        baiduComplianceDialogFragment.mAcceptClickListener = {
            updatePrivacyPolicyPreference(activity)
            onAcceptButtonClick()
        }
        baiduComplianceDialogFragment.show(fragmentTransaction, "BaiduLegalComplianceDialogFragment")
    }

    fun showAlertDialog(activity: Activity, dialogLayoutResource: Int): Pair<View, AlertDialog> {
        val dialogView = LayoutInflater.from(activity).inflate(dialogLayoutResource, null)
        val alertDialogBuilder = AlertDialog.Builder(activity).apply {
            setView(dialogView)
        }

        val alertDialog = alertDialogBuilder.create().apply {
            // Neither back nor an outside tap closes this dialog, so the caller must dismiss it
            // through the returned AlertDialog.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        // Showing a dialog on a finishing activity can fail, so showing is skipped, but the pair
        // is still returned.
        if (!activity.isFinishing) {
            alertDialog.show()
        }

        return Pair(dialogView, alertDialog)
    }
}
