/*
 * Module-internal repository contract with the same signatures as five TokenDataSource methods:
 * token requests and domain-based discovery return Observables, while saving tokens or config and
 * deleting tokens return nothing. It has no session clearing and no discovery by request
 * parameters.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal

import io.reactivex.Observable

internal interface TokenRepository {

    fun requestToken(requestParams: RequestParamInternal): Observable<Result<RequestTokenResponse>>

    fun fetchDiscovery(authDomain: String): Observable<AuthChallenge>

    fun saveToken(requestParams: RequestParamInternal, response: RequestTokenResponse)

    fun saveConfig(configParams: UrlChallengeParamInternal)

    fun deleteToken(requestParams: RequestParamInternal)

}
