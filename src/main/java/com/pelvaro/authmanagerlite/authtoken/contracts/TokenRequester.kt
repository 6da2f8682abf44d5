package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams

import io.reactivex.Observable

interface TokenRequester {

    fun requestToken(requestParams: TokenRequestParams) : Observable<Result<RequestTokenResponse>>

    /**
     * forced defaults to true; callers that want only the local token store must pass false explicitly.
     */
    fun requestTokenForced(requestParams: TokenRequestParams, forced: Boolean = true) : Observable<Result<RequestTokenResponse>>

}
