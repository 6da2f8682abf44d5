/*
 * Opens a URL from the starting intent in a custom tab once and closes itself after the tab
 * reports that navigation finished. createIntent stores the URL as an extra, and ctx_onCreate
 * reads it. The first ctx_onResume launches the tab on a fresh session whose NavigationCallback
 * calls back into this activity. onNavigationFinished then restarts this same activity with
 * CLEAR_TOP and NEW_TASK.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import citrix.android.app.Activity
import citrix.android.content.Context as CitrixContext
import citrix.android.content.Intent as CitrixIntent

/**
 * Launcher activity that opens a custom tab with the ds auth logout url.
 */
class CCTabDSAuthLogoutActivity : CCTabsLauncherBaseActivity(),
    ActivityFinisher {
    /**
     * Makes ctx_onResume open the tab only on the first resume; later resumes, such as coming back
     * from the tab, do nothing.
     */
    private var launched = false
    private var launchUrl2 : String? = null

    private fun launchCustomTab(uri: Uri) {
        val session = customTabActivityHelper.createSession(NavigationCallback(this))
        val customTabsIntent = CustomTabsIntent.Builder(session).setShowTitle(false).build()
        // getLaunchUrl() returns the value the base class resolved in ctx_onCreate, and uri is the
        // address to open.
        customTabActivityHelper.launchCustomTab(getLaunchUrl(), this, customTabsIntent, uri)
    }

    override fun onNavigationFinished() {
        val intent = CitrixIntent.createObject(Activity.getApplicationContext(this), CCTabDSAuthLogoutActivity::class.java)
        CitrixIntent.addFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        CitrixIntent.addFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK)
        CitrixContext.startActivity(Activity.getApplicationContext(this), intent)
    }

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        // Stays null when the extra is absent; ctx_onResume then opens nothing and nothing
        // finishes the activity.
        launchUrl2 = CitrixIntent.getStringExtra(getIntent(), EXTRA_LAUNCH_URL)
    }

    override fun ctx_onNewIntent(intent: Intent?) {
        super.ctx_onNewIntent(intent)
        // Any new intent, such as the one sent by onNavigationFinished(), ends this activity.
        finish()
    }

    override fun ctx_onResume() {
        super.ctx_onResume()

        if (launched)
            return
        launchUrl2?.also { url ->
            val uri = Uri.parse(url)
            launchCustomTab(uri)
            this.launched = true
        }
    }

    companion object {
        private const val EXTRA_LAUNCH_URL = "extra_launch_url"

        fun createIntent(context: Context, launchUrl: String): Intent {
            val intent = CitrixIntent.createObject(context, CCTabDSAuthLogoutActivity::class.java)
            CitrixIntent.putExtra(intent, EXTRA_LAUNCH_URL, launchUrl)
            // NEW_TASK allows the intent to be started from a context that is not an activity.
            CitrixIntent.setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
