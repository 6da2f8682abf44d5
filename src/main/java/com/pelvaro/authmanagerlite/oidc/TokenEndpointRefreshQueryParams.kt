/*
 * Holds the inputs for a refresh-token request. Client ID, redirect URI and scope are read from
 * the OIDCConfiguration instead of being stored as fields. refreshToken and accessToken can be
 * changed after construction. toMap builds the request fields, and toTokenSession wraps the
 * refreshed OAuthToken with the user and store details.
 */
package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration

data class TokenEndpointRefreshQueryParams
    internal constructor(
        //Grant type
        private var grantType: String = "refresh_token",

        //Session
        var refreshToken: String = "",

        //Session
        var accessToken: String = "",

        //Citrix Directory Name
        val ctxAuthDomain: String,

        //Token endpoint full URL
        val tokenEndpointUrl: String,

        //userID associated
        val userId: String = "",

        // Store url
        val storeUrl: String,

        //OIDC Configuration
        val oidcConfiguration: OIDCConfiguration,

        var showAuthPrompt: Boolean = true) {

    // Client ID and scope come from the configuration, so they match the values sent in toMap.
    fun toTokenSession(oAuthToken: OAuthToken): OIDCDbDataParams {
        return OIDCDbDataParams(
            userId,
            storeUrl,
            ctxAuthDomain,
            oidcConfiguration.athenaClientID,
            oidcConfiguration.scope,
            oAuthToken
        )
    }

    // Unlike the code exchange, this also sends user_id, store_url and the current access token.
    // Defaults that were never set go out as empty strings. showAuthPrompt and tokenEndpointUrl
    // are not sent.
    fun toMap() : Map<String, String> {
        val params = HashMap<String, String>()
        params["grant_type"] = grantType
        params["client_id"] = oidcConfiguration.athenaClientID
        params["refresh_token"] = refreshToken
        params["ctx_auth_domain"] = ctxAuthDomain
        params["ctx_access_token"] = accessToken
        params["redirect_uri"] = oidcConfiguration.oauthRedirectUri
        params["scope"] = oidcConfiguration.scope
        params["user_id"] = userId
        params["store_url"] = storeUrl

        return params
    }

    companion object
}
