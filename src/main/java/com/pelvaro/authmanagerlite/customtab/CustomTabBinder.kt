package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2

/**
 * Singleton object responsible for binding the Custom Tab service.
 *
 * It uses the application context to resolve the package name of the Custom Tabs
 * provider and binds to its service.
 */
object CustomTabBinder : AMLKoinComponent {

    private var tag = "BindCustomTabService"
    /**
     * Lazily retrieves the application context from the Koin root scope.
     *
     * The context is used for resolving the package name and binding services.
     */
    private val context: Context by lazy { getKoin().rootScope.get() }
    /**
     * Lazily retrieves the Custom Tab activity helper from the Koin root scope.
     *
     * This helper is used for binding to the service.
     */
    private val customTabActivityHelper: CustomTabActivityHelper by lazy { getKoin().rootScope.get() }

    /** Provides utilities for interacting with Custom Tabs. */
    private val customTabsHelper: CustomTabsHelper by lazy { getKoin().rootScope.get() }

    private val logger: Logger2 by lazy { getKoin().rootScope.get() }

    /**
     * Binds to the Custom Tab service.
     *
     * This method resolves the package name for the Custom Tab service using the application
     * context and, when one is found, binds to the service using the `CustomTabActivityHelper`.
     */
    fun bind() {
        // Resolved on every call rather than cached, so a Custom Tabs provider installed or
        // removed later is picked up.
        val packageName = customTabsHelper.resolvePackage(context)
        // A null or empty package means no Custom Tabs provider was found. The service is then not
        // bound and nothing signals it, so callers cannot tell a skipped bind from a successful
        // one.
        if (!packageName.isNullOrEmpty()) {
            logger.logWarning(tag, "!@  packageName  $packageName")
            customTabActivityHelper.bindCustomTabsServiceWithContext(packageName, context)
        }
    }
}
