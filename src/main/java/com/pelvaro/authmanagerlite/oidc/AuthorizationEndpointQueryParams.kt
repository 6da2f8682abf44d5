/*
 * Holds the parameters of an OAuth authorization request and renders them as a query string. toMap
 * fixes the parameter names and values, and toQueryString URL-encodes each value into one string.
 */
package com.pelvaro.authmanagerlite.oidc

import java.io.IOException
import java.net.URLEncoder

internal data class AuthorizationEndpointQueryParams(
    private val responseType: String = "code",
    private val scope: String,
    private val codeChallengeMethod: String = "S256",
    private val clientID: String,
    private val redirectUri: String,
    private val authDomain: String,
    private val codeVerifier: String,
    private val state: String,
) {
    @Throws(IOException::class)
    fun toQueryString(): String {
        val map = this.toMap()
        return with(StringBuilder()) {
            append("?")
            // Pairs come out in HashMap iteration order, not the order they were put in.
            map.forEach { entry ->
                append(entry.key)
                append("=")
                // replace because Spaces are converted  by the URLEncoder to + but RFC says %20
                append(URLEncoder.encode(entry.value, "UTF-8").replace("+", "%20"))
                append("&")
            }
            // Drops the trailing '&'. toMap always returns eight entries, so there is always one
            // to remove.
            setLength(length - 1)
            toString()
        }
    }

    fun buildAcrValues(authDomain: String): String {
        return "tenant:$authDomain product:fd nr:1"
    }

    fun toMap(): Map<String, String> {
        val params = HashMap<String, String>()
        params["response_type"] = responseType
        params["client_id"] = clientID
        params["redirect_uri"] = redirectUri
        params["scope"] = scope
        params["acr_values"] = buildAcrValues(authDomain)
        // The value held in codeVerifier is sent as code_challenge, so callers must pass the
        // already hashed challenge here.
        params["code_challenge"] = codeVerifier
        params["code_challenge_method"] = codeChallengeMethod
        params["state"] = state
        return params
    }
}
