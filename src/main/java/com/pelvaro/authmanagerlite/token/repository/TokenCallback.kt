package com.pelvaro.authmanagerlite.token.repository

import com.pelvaro.authmanagerlite.oidc.OidcDbDataParams

interface TokenCallback {
    fun onSession(session: OidcDbDataParams)
    /**
     * Errors come back as plain text, with no exception or error code.
     */
    fun onFailure(error: String)
}
