/*
 * Data-source contract for the token lifecycle: discovery calls yield AuthChallenge streams, token
 * requests yield Result-wrapped responses, and calls returning nothing save tokens and config,
 * delete tokens or clear a session by id.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal

import io.reactivex.Observable

interface TokenDataSource {

    /**
     * There are two discovery entry points: this one from full token request parameters,
     * fetchDiscovery from an auth domain alone.
     */
    fun requestDiscovery(requestParams: TokenRequestParams) : Observable<AuthChallenge>

    fun requestToken(requestParams: RequestParamInternal) : Observable<Result<RequestTokenResponse>>

    fun saveToken(requestParams: RequestParamInternal, response: RequestTokenResponse)

    fun saveConfig(configParams: UrlChallengeParamInternal)

    fun clearSession(sessionId: String)

    fun fetchDiscovery(authDomain: String): Observable<AuthChallenge>

    fun deleteToken(requestParams: RequestParamInternal)

}
