/*
 * Reacts to a session expiring during tunnel setup: with an Activity context it retries the tunnel
 * in place, otherwise it posts a notification that lets the user restart it.
 */
package com.pelvaro.browser.mvpn

import android.app.Activity
import android.content.Context

import com.pelvaro.Log
import com.pelvaro.mvpn.ISessionExpiryHandler
import com.pelvaro.mvpn.TunnelInitializer

object SessionExpiryHandler : ISessionExpiryHandler {

    override fun onSessionExpired(tunnelInitializer: TunnelInitializer, context: Context) {
        val contextIsActivity = context is Activity

        Log.d(TunnelConstant.TAG, "SessionExpiryHandler : Session expired while establishing tunnel")

        if (contextIsActivity) {
            tunnelInitializer.tunnel()
        } else {
            TunnelNotificationUtility.notifyTunnelExpiry(context)
        }
    }
}
