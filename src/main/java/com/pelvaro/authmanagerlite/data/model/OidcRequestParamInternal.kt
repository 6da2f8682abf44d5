/*
 * Holds the immutable values for an OIDC request; only userInfo may be null, and data-class
 * equality compares all five fields.
 */
package com.pelvaro.authmanagerlite.data.model

data class OidcRequestParamInternal(
    val userInfo: String?,
    val authDomain: String,
    val storeUrl: String,
    val scope: String,
    val clientId: String
) {
    override fun toString(): String {
        return "OIDCRequestParamInternal(userInfo=$userInfo, authDomain=$authDomain, storeUrl=$storeUrl, scope=$scope, clientId=$clientId)"
    }
}
