/*
 * Carries one OIDC endpoint URL as a plain string that is never validated.
 */
package com.pelvaro.authmanagerlite.data.model

data class OidcEndpointParams(
    val oidcEndpointUrl: String
)
{
    override fun toString(): String {
        return "OIDCEndpointParams(oidcEndpointUrl=$oidcEndpointUrl)"
    }
}
