package com.pelvaro.authmanagerlite.token.repository

import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams

import io.reactivex.Observable

/**
 * fetchToken and refreshAccessToken take the same refresh parameters. The first emits the whole
 * OAuthToken, and the second emits only the access token string.
 */
interface TokenRepository {

    /**
     * Persists the current valid session
     */

    fun saveSession (session: OIDCDbDataParams)

    /**
     * Performs the refresh token request
     */
    fun fetchToken(params: TokenEndpointRefreshQueryParams) : Observable<OAuthToken>

    /**
     * Requests a token refresh and returns the new access token directly.
     */
    fun refreshAccessToken(params: TokenEndpointRefreshQueryParams) : Observable<String>

    /**
     * Saves a new auth token.
     */
    fun saveAuthToken(token: String)

    /**
     * Checks whether the session stored for the given store URL is valid.
     */
    fun isSessionValid(storeUrl: String): Boolean
}
