package com.pelvaro.authmanagerlite.customtab

/**
 * Told by the navigation callbacks when the logout page has finished loading.
 */
interface ActivityFinisher {
    fun onNavigationFinished()
}
