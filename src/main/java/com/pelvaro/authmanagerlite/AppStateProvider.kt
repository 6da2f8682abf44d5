/*
 * Contract for asking whether the app is currently in the background.
 */
package com.pelvaro.authmanagerlite

interface AppStateProvider {
    fun isAppInBackground(): Boolean
}
