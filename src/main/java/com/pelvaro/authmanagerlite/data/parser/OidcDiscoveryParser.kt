/*
 * Parses an OIDC discovery document and checks that the provider offers what the sign-in flow
 * needs. These are the authorization and token endpoints, the S256 PKCE challenge method, the
 * offline_access scope, and both the refresh_token and authorization_code grants. parse fails on a
 * null or empty body before Gson runs. validate throws OIDCDiscoveryEndpointParseException at the
 * first requirement not met.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.common.exceptions.OIDCDiscoveryEndpointParseException
import com.pelvaro.authmanagerlite.data.model.OidcDiscoveryEndpoint

class OidcDiscoveryParser(private val input: String?) : JsonParser<OidcDiscoveryEndpoint>() {
    private val codeChallengeMethod = "S256"
    private val offlineAccessScope = "offline_access"
    private val refreshTokenGrant = "refresh_token"
    private val authCodeGrant = "authorization_code"

    override fun parse(): OidcDiscoveryEndpoint {
        // isNullOrEmpty also smart-casts input to non-null for the fromJson call below.
        if (input.isNullOrEmpty()) throw OIDCDiscoveryEndpointParseException("OIDC discovery body is empty or null")
        return jsonParser.fromJson(input, OidcDiscoveryEndpoint::class.java)
    }

    override fun validate(oidcDiscoveryEndPoint: OidcDiscoveryEndpoint) {
        if (oidcDiscoveryEndPoint.authorizationEndpoint.isNullOrEmpty()) {
            throw OIDCDiscoveryEndpointParseException("Authorization end point is empty or null")
        }
        if (oidcDiscoveryEndPoint.tokenEndpoint.isNullOrEmpty()) {
            throw OIDCDiscoveryEndpointParseException("token end point is empty or null")
        }
        // contains needs an exact, case-sensitive match against each supported-values list.
        if (!oidcDiscoveryEndPoint.codeChallengeMethodsSupported.contains(codeChallengeMethod)) {
            throw OIDCDiscoveryEndpointParseException("Code challenge method not supported")
        }
        if (!oidcDiscoveryEndPoint.scopesSupported.contains(offlineAccessScope)) {
            throw OIDCDiscoveryEndpointParseException("Unsupported scope")
        }
        // This check and the next share one message, so the exception does not say which grant is
        // missing.
        if (!oidcDiscoveryEndPoint.grantTypesSupported.contains(refreshTokenGrant)) {
            throw OIDCDiscoveryEndpointParseException("Unsupported grant type")
        }
        if (!oidcDiscoveryEndPoint.grantTypesSupported.contains(authCodeGrant)) {
            throw OIDCDiscoveryEndpointParseException("Unsupported grant type")
        }
    }
}
