/*
 * Holds the parameters of one token request; the service URL, store URL and current challenge are
 * required. User info defaults to an empty string, the earlier challenge defaults to none, the
 * token type to SECONDARY, and the auth prompt is shown by default.
 */
package com.pelvaro.authmanagerlite.data.model

import java.net.URL

data class RequestParamInternal(
    val serviceUrl: URL,
    val storeUrl: String,
    val authChallenge: AuthChallenge,
    val userInfo: String = "",
    val oldAuthChallenge: AuthChallenge? = null,
    var tokenType: TokenType = TokenType.SECONDARY,
    val showAuthPrompt: Boolean = true
) {
    override fun toString(): String {
        return "RequestParamInternal(serviceUrl=$serviceUrl, storeUrl=$storeUrl, authChallenge=$authChallenge, userInfo=$userInfo, oldAuthChallenge=$oldAuthChallenge, tokenType=$tokenType, showAuthPrompt=$showAuthPrompt)"
    }
}
