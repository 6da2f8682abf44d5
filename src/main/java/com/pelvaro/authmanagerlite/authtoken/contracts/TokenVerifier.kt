package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

import io.reactivex.Observable

import java.io.IOException

import retrofit2.Response

/**
 * This class responsible to decide the behavior(parse the token, validate the token etc)
 * based on response and request of token.
 *
 */
interface TokenVerifier {

    fun requestTokenFromResponse(requestParams: RequestParamInternal, response: Response<String>) : Observable<Result<RequestTokenResponse>>

    /**
     * Unlike requestTokenFromResponse, this also takes a requestId, matching the currentRequestId
     * that isTokenValid checks against.
     */
    fun requestTokenWithState(
        requestParams: RequestParamInternal,
        response: Response<String>,
        requestId: String
    ) : Observable<Result<RequestTokenResponse>>

    /**
     * May throw IOException instead of returning false, so callers must handle both outcomes.
     */
    @Throws(IOException::class)
    fun isTokenValid(tokenResponse: RequestTokenResponse, currentRequestId: String): Boolean

    @Throws(IOException::class)
    fun isSignatureValid(httpResponse: String, issuer: String): Boolean
}
