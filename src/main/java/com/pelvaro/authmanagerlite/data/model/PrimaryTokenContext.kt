/*
 * Mutable holder for state gathered while a primary token is obtained: the current and previous
 * challenge, the choice and authenticate responses, the cookie, user info and store URL. Every
 * field defaults to null, so an empty instance is valid and the later steps fill in its fields.
 */
package com.pelvaro.authmanagerlite.data.model

data class PrimaryTokenContext(
    var authChallenge: AuthChallenge? = null,
    var oldAuthChallenge: AuthChallenge? = null,
    var authChoiceResponse: AuthChoice? = null,
    var authenticateResponse: AuthenticateResponse? = null,
    var cookie: String? = null,
    var userInfo: String? = null,
    var storeUrl: String? = null
) {
    override fun toString(): String {
        return "PrimaryTokenContext(authChallenge=$authChallenge, oldAuthChallenge=$oldAuthChallenge, authChoiceResponse=$authChoiceResponse, authenticateResponse=$authenticateResponse, cookie=$cookie, userInfo=$userInfo, storeUrl=$storeUrl)"
    }
}
