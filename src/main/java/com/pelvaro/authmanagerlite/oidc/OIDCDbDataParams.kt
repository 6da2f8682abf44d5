/*
 * Bundles user, store, domain, client and scope identifiers with one OAuthToken.
 */
package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.data.model.OAuthToken

data class OIDCDbDataParams(
    val userId: String,
    val storeUrl: String,
    val authDomain: String,
    val clientId: String,
    val scope: String,
    val oAuthToken: OAuthToken
)
