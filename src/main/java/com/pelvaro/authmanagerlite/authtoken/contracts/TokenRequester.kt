package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams

import io.reactivex.Observable

internal interface TokenRequester {

    fun requestToken(requestParams: TokenRequestParams) : Observable<Result<RequestTokenResponse>>

    /**
     * ignoreState defaults to true; callers that want state honoured must pass false explicitly.
     */
    fun getTokenForRequest(requestParams: TokenRequestParams, ignoreState: Boolean = true) : Observable<Result<RequestTokenResponse>>

}
