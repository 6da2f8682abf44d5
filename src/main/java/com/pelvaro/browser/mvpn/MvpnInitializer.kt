package com.pelvaro.browser.mvpn

import android.content.Context

import com.pelvaro.Log
import com.pelvaro.mvpn.SessionExpiryInitializer

object MvpnInitializer {
    @JvmStatic
    fun initialize(context: Context) {
        // Logging is set up first so the handler registration and later tunnel code can log.
        Log.initialize(context)

        // Initializing SessionExpiryHandler for SecureWeb. It is required to customize SessionExpiry behavior of SecureWeb.
        SessionExpiryInitializer.init(SessionExpiryHandler)
    }
}
