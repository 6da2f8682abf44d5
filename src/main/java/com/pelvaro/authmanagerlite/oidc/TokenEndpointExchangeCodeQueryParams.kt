/*
 * Holds the inputs for trading an authorization code for tokens at a token endpoint. toMap turns
 * them into request fields, and toTokenSession joins the saved user, store and client details with
 * the OAuthToken that comes back.
 */
package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.data.model.OAuthToken

data class TokenEndpointExchangeCodeQueryParams
    internal constructor(
        //Authorization Code
        private val code: String,

        //Grant Type
        private val grantType: String = "authorization_code",

        //ClientID
        private val clientID: String,

        //Citrix Directory Name
        private val ctxAuthDomain: String,

        //code_verifier
        private val codeVerifier: String,

        //Token endpoint full URL
        val tokenEndpointUrl: String,

        //redirect_uri
        private val redirectUri: String,

        // Store url
        private val storeUrl: String,

        //Authenticated User ID
        private val userId: String,

        //scope
        private val scope: String) {

    // Builds the record saved after a successful exchange; the code and code verifier are left out
    // of it.
    fun toTokenSession(oAuthToken: OAuthToken): OIDCDbDataParams {
        return OIDCDbDataParams(
                userId,
                storeUrl,
                ctxAuthDomain,
                clientID,
                scope,
                oAuthToken
                )
    }

    // grantType defaults to "authorization_code". Scope, userId, storeUrl and tokenEndpointUrl are
    // not sent: scope only reaches the saved session.
    fun toMap(): Map<String, String> {
        val params = HashMap<String, String>()
        params["code"] = code
        params["grant_type"] = grantType
        params["client_id"] = clientID
        params["ctx_auth_domain"] = ctxAuthDomain
        params["code_verifier"] = codeVerifier
        params["redirect_uri"] = redirectUri

        return params
    }

    companion object
}
