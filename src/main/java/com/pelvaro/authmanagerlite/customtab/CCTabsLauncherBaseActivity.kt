/*
 * Shared base for the custom-tab launcher activities. It injects a logger, a
 * CustomTabActivityHelper and a CustomTabsHelper, and stores the result of
 * customTabsHelper.resolvePackage for subclasses to read through getLaunchUrl(). It is the
 * helper's connection callback from ctx_onCreate to ctx_onDestroy and only logs connects and
 * disconnects.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Intent
import android.os.Bundle
import citrixSuper.androidx.appcompat.app.AppCompatActivity
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import org.koin.core.inject

open class CCTabsLauncherBaseActivity : AppCompatActivity(),
    AMLKoinComponent,
    CustomTabCallback {

    protected val logger : Logger2 by inject()
    protected val customTabActivityHelper : CustomTabActivityHelper by inject()

    private val TAG = "CCTabsLauncherBaseActivity"

    private val customTabsHelper : CustomTabsHelper by inject()

    private var launchUrl : String? = null

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        loadLaunchUrl()
        customTabActivityHelper.setConnectionCallback(this)
    }

    override fun ctx_onDestroy() {
        super.ctx_onDestroy()
        // Undoes the registration made in ctx_onCreate, so the helper no longer calls back into
        // this destroyed activity.
        customTabActivityHelper.setConnectionCallback(null)
    }

    override fun ctx_onNewIntent(intent: Intent?) {
        super.ctx_onNewIntent(intent)
        // Later getIntent() calls, such as the data check in
        // CustomChromeTabLauncherActivity.ctx_onResume, then see the newest intent, not the one
        // that first started the activity.
        setIntent(intent)
    }

    protected fun getLaunchUrl() = launchUrl
    /** Called when customtab gets connected
     */
    override fun onConnected() {
        logger.logInfo(TAG, " onCustomTabsConnected ")
    }

    /** Called when customtab gets disconected
     */
    override fun onDisconnected() {
        logger.logInfo(TAG, " onCustomTabsDisconnected ")
    }

    /**
     * Open so that a subclass can supply the launch value some other way.
     */
    protected open fun loadLaunchUrl() {
        launchUrl = customTabsHelper.resolvePackage(this)
    }
}
