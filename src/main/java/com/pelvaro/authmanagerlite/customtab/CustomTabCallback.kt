package com.pelvaro.authmanagerlite.customtab

/**
 * An interface that defines callbacks for responding to changes in the connection
 * state with the Custom Tab service.
 */
interface CustomTabCallback {
    /**
     * Called when the connection to the service is established.
     */
    fun onConnected()

    /**
     * Called when the connection to the service is disconnected.
     */
    fun onDisconnected()
}
