/*
 * Listener notified with the identifier of a session once it ends.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

interface SessionListener {
    fun onSessionEnded(sessionId: String)
}
