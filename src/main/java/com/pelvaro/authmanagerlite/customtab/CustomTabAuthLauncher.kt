/*
 * Answers an auth result by starting CustomChromeTabLauncherActivity from the application context,
 * with the auth URL, auth type and store URL carried as intent extras.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.AuthResultCallback
import com.pelvaro.authmanagerlite.data.model.AuthType

class CustomTabAuthLauncher : AMLKoinComponent, AuthResultCallback {

    private val appContext: Context by lazy { getKoin().rootScope.get() }

    override fun onAuthResult(authUrl: String, authType: AuthType, storeUrl: String) {
        val intent = citrix.android.content.Intent.createObject(appContext, CustomChromeTabLauncherActivity::class.java).apply {
            // The new-task flag is needed because the activity is started from an application
            // context, not from an activity.
            citrix.android.content.Intent.setFlags(this, Intent.FLAG_ACTIVITY_NEW_TASK)
            // The URL is stored as a parsed Uri, so the receiving activity must read this extra as
            // a Uri, not a String.
            citrix.android.content.Intent.putExtra(this, "extra_auth_uri", Uri.parse(authUrl))
            citrix.android.content.Intent.putExtra(this, "extra_auth_type", authType)
            citrix.android.content.Intent.putExtra(this, "extra_store_url", storeUrl)
        }
        citrix.android.content.Context.startActivity(appContext, intent)
    }
}
