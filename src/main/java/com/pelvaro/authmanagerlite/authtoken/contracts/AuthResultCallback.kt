/*
 * Callback interface that delivers an auth state, type and user agent.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.model.AuthType

interface AuthResultCallback {
    fun onAuthResult(state: String, authType: AuthType, userAgent: String)
}
