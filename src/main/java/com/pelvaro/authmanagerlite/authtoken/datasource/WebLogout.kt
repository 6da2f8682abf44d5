/*
 * Ends a web session by opening the logout URL in a Custom Tabs activity, but only when a
 * supporting browser package resolves. The context, tab helper and logger come lazily from Koin's
 * root scope, so those bindings must exist before onSessionEnded runs.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.authtoken.contracts.SessionListener
import com.pelvaro.authmanagerlite.customtab.CCTabDSAuthLogoutActivity
import com.pelvaro.authmanagerlite.customtab.CustomTabsHelper

internal class WebLogout: AMLKoinComponent, SessionListener{
    private val logTag = "WebLogoutImpl"
    private val applicationContext: Context by lazy { getKoin().rootScope.get<Context>() }
    private val customTabsHelper: CustomTabsHelper by lazy { getKoin().rootScope.get<CustomTabsHelper>() }
    private val logger: Logger2 by lazy { getKoin().rootScope.get<Logger2>() }

    override fun onSessionEnded(logoutUrl: String) {
        val packageName = customTabsHelper.resolvePackage(applicationContext)
        logger.logWarning(logTag, "!@ package name for cc tabs $packageName")
        // Custom tabs logout only runs when a browser package supporting them was found
        if (!packageName.isNullOrEmpty()) {
            // Launched from the application context, so the intent from createIntent must carry
            // FLAG_ACTIVITY_NEW_TASK or Android rejects the start.
            applicationContext.startActivity(
                CCTabDSAuthLogoutActivity.createIntent(
                    applicationContext,
                    logoutUrl
                )
            )
        }
    }
}
