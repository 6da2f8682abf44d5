package com.pelvaro.authmanagerlite.sso

import android.content.Context

/**
 * PackageNameResolver helpers to retrieve the current package name of the currently running application.
 */
internal class PackageNameResolver {

    /**
     * Get the application package name of the passed application [context]
     */
    open fun getPackageName(context: Context?): String? {
        // A null context, or one with no application context, yields null.
        context?.let {
            val applicationContext = citrix.android.content.Context.getApplicationContext(it)
            if (applicationContext != null) {
                return citrix.android.content.Context.getPackageName(applicationContext)
            }
        }
        return null
    }

    /**
     * Returns the given [databaseName] unchanged
     */
    open fun resolveDatabaseName(databaseName: String): String? {
        // Returns the name unchanged.
        return databaseName
    }
}
