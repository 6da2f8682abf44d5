/*
 * Builds an OIDC authorization URL for one sign-in attempt. On construction it draws a PKCE
 * verifier, derives its challenge and draws a separate random state. buildAuthorizationUrl then
 * appends these, with client settings read from the configuration, to the discovered authorization
 * endpoint.
 */
package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.OidcDiscoveryEndpoint

import java.io.IOException

import org.koin.core.inject

class AuthorizationUrlBuilder(
    val authDomain: String,
    val storeUrl: String,
    val userId: String,
    private val oidcConfiguration: OIDCConfiguration,
    val oidcDiscoveryEndpoint: OidcDiscoveryEndpoint
) : AMLKoinComponent {

    private val pkceCodeVerifier by inject<PKCECodeVerifierUtil>()
    val codeVerifier: String = pkceCodeVerifier.generateCodeVerifier()
    /**
     * This must stay after codeVerifier, since property initializers run in declaration order.
     */
    private val codeChallenge: String = pkceCodeVerifier.computeCodeChallenge(codeVerifier)
    val state: String = pkceCodeVerifier.generateCodeVerifier()
    val clientId: String
        get() = oidcConfiguration.athenaClientID
    val redirectUri
        get() = oidcConfiguration.oauthRedirectUri
    val scope: String
        get() = oidcConfiguration.scope

    @Throws(IOException::class)
    fun buildAuthorizationUrl(): String {
        // The hashed challenge, not the verifier, fills the codeVerifier slot.
        val params = AuthorizationEndpointQueryParams(
            clientID = clientId,
            redirectUri = redirectUri,
            scope = scope,
            authDomain = authDomain,
            codeVerifier = codeChallenge,
            state = state
        )
        // toQueryString starts with '?', so the endpoint must carry no query of its own.
        return oidcDiscoveryEndpoint.authorizationEndpoint + params.toQueryString()
    }
}
