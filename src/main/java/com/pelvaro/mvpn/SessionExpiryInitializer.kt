package com.pelvaro.mvpn

import kotlin.jvm.JvmStatic

/**
 * Holds one handler set by the embedding app; nothing here clears it.
 */
object SessionExpiryInitializer {

    private var sessionExpiryHandler: ISessionExpiryHandler? = null

    /**
     * Method to initialize the SessionExpiry Object.
     * Only the first handler passed in is kept.
     *
     * @param sessionExpiryObject ISessionExpiryHandler Object implemented by external App.
     */
    @JvmStatic
    @Synchronized
    fun init(sessionExpiryObject: ISessionExpiryHandler) {
        // Later calls are ignored, and the lock keeps two racing calls from both storing a
        // handler.
        if (null == sessionExpiryHandler) {
            this.sessionExpiryHandler = sessionExpiryObject
        }
    }

    /**
     *  Get Session expiry handler implemented by external App.
     */
    @JvmStatic
    fun getSessionExpiryHandler(): ISessionExpiryHandler? {
        // Null until init has been called.
        return sessionExpiryHandler
    }
}
