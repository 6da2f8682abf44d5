/*
 * Bundles the OIDC client settings; the scope defaults to offline_access unless a caller supplies
 * one.
 */
package com.pelvaro.authmanagerlite.data.model

data class OIDCConfiguration (
    val athenaClientID: String,
    val oauthRedirectUri: String,
    val oauthDiscoveryEndpointUrl: String,
    val scope: String = "offline_access"
)
