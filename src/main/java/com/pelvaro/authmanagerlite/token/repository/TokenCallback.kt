/*
 * Reports a token request's result: a new session, or an error message.
 */
package com.pelvaro.authmanagerlite.token.repository

import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams

interface TokenCallback {
    fun onSession(session: OIDCDbDataParams)
    fun onFailure(error: String)
}
