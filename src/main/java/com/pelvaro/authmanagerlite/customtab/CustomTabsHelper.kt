package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import androidx.browser.customtabs.CustomTabsService
import com.pelvaro.authmanagerlite.AMLClientDependencyProxy
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import org.koin.core.inject
import org.koin.core.qualifier.named
import citrix.android.content.Context as CitrixContext
import citrix.android.content.Intent as CitrixIntent
import citrix.android.content.pm.PackageManager as CitrixPackageManager

class CustomTabsHelper : AMLKoinComponent {
    private var selectedPackage: String? = null

    private val tag = "CustomTabsHelper"

    private val chromePackage = "com.android.chrome"

    private val betaPackage = "com.chrome.beta"

    // Chromebook (ARC) intent helper package, never chosen for custom tabs.
    private val arcPackage = "org.chromium.arc.intent_helper"

    private val loggerLazy: Lazy<Logger2> = inject<Logger2>()
    private val logger: Logger2 get() = loggerLazy.value

    private val dependencyLazy: Lazy<AMLClientDependencyProxy> = inject(named("amlClientDependencyWrapper"))
    private val amlClientDependency: AMLClientDependencyProxy get() = dependencyLazy.value

    /**
     * Goes through all apps that handle VIEW intents and have a warmup service.
     * Picks the one chosen by the user if there is one, otherwise makes a
     * best effort balance of original user choice, Chrome's version, etc.
     *
     * Returns null when the web view is to be used for the auth login.
     */
    fun resolvePackage(context: Context): String? {

        // When the client configuration forces the web view, package lookup is skipped and null is
        // returned.
        if (amlClientDependency.leverageWebViewForAuthLogin())
            return null

        val pm = CitrixContext.getPackageManager(context)

        // Get default VIEW intent handler.
        val activityIntent = CitrixIntent.createObject(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        // Returns null when no activity handles a plain http VIEW intent, which leaves the default
        // handler name null.
        val defaultViewHandlerInfo = CitrixPackageManager.resolveActivity(pm, activityIntent, 0)
        var defaultViewHandlerPackageName: String? = null
        if (defaultViewHandlerInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName
        }

        // Get all apps that can handle VIEW intents.
        val resolvedActivityList = CitrixPackageManager.queryIntentActivities(pm, activityIntent, 0)
        val packagesSupportingCustomTabs = ArrayList<String>()
        for (info in resolvedActivityList) {
            // A fresh intent is built for each package because setPackage changes the intent it is
            // given.
            val serviceIntent = CitrixIntent.createObject()
            CitrixIntent.setAction(serviceIntent, CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
            CitrixIntent.setPackage(serviceIntent, info.activityInfo.packageName)
            // Check if this package also resolves the Custom Tabs service.
            if (CitrixPackageManager.resolveService(pm, serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName)
            }
        }
        // The default handler is used only if it exists, the URL has no specialized app, and it
        // also offers the custom tabs service.
        val useDefaultHandler = (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && !hasSpecializedHandlers(context, activityIntent)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName))
        selectedPackage = choosePackage(packagesSupportingCustomTabs, defaultViewHandlerPackageName, useDefaultHandler)
        logger.logWarning(tag, "!@ package no to be used for cc tab $selectedPackage")
        return selectedPackage
    }

    /**
     * Removes the ARC package from packageList in place, so the caller's list changes. An empty
     * list gives null and a single entry is returned as is. With several entries the order is the
     * default handler when allowed, then stable Chrome, then beta, else null. For example,
     * [com.android.chrome, com.chrome.beta] with useDefaultHandler false gives com.android.chrome.
     */
    fun choosePackage(packageList: ArrayList<String>, defaultViewHandler: String?, useDefaultHandler: Boolean): String? {
        var defaultViewHandler: String? = defaultViewHandler
        var useDefaultHandler = useDefaultHandler

        // An ARC default handler cannot be used, so the default-handler path is also turned off.
        if(defaultViewHandler != null && defaultViewHandler == arcPackage) {
            logger.logWarning(tag, "!@ removing $arcPackage from defaultViewHandler")
            defaultViewHandler = null
            useDefaultHandler = false
        }

        if(packageList.contains(arcPackage)) {
            logger.logWarning(tag, "!@ removing $arcPackage from custom tab supporting packages")
            packageList.remove(arcPackage)
        }

        var selected: String? = null
        if (!packageList.isEmpty()) {
            if(packageList.size == 1) {
                selected = packageList[0]
            } else {
                if (useDefaultHandler) {
                    // Use the default VIEW handler.
                    selected = defaultViewHandler
                } else if (packageList.contains(chromePackage)) {
                    selected = chromePackage
                } else if (packageList.contains(betaPackage)){
                    // Use "Beta" version of Chrome if present.
                    selected = betaPackage
                }
            }
        }
        return selected
    }

    /**
     * Checks if there are specialized handlers for the given intent, such as a
     * YouTube app for a YouTube URL. This ignores the "Just Once" and other
     * disambiguation options, and only cares if there is a registered handler.
     *
     * @param intent The intent to be resolved.
     * @return True if there are specialized handlers for the given intent.
     */
    fun hasSpecializedHandlers(context: Context, intent: Intent): Boolean {
        try {
            // GET_RESOLVED_FILTER is needed for resolveInfo.filter to be filled in; without it
            // every handler would be skipped.
            val handlers = CitrixPackageManager.queryIntentActivities(CitrixContext.getPackageManager(context), intent, PackageManager.GET_RESOLVED_FILTER)
            if (handlers == null || handlers.size == 0) {
                return false
            }
            for (resolveInfo in handlers) {
                val filter = resolveInfo.filter ?: continue
                // A handler counts as specialized only if its filter names both an authority and a
                // path. Generic browsers that match on scheme alone are skipped.
                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) continue
                if (resolveInfo.activityInfo == null) continue
                return true
            }
        } catch (e: RuntimeException) {
            // A runtime failure is logged and treated as having no specialized handlers.
            logger.logError(tag, "Runtime exception while getting specialized handlers")
        }

        return false
    }
}
