package com.pelvaro.mvpn

import android.content.Context

/**
 * Interface class for sessionExpiry callback.
 */

interface ISessionExpiryHandler {

    /**
     * Handler when session Expires.
     */
    fun onSessionExpired(tunnelInitializer: TunnelInitializer, context: Context)
}
