/*
 * Contract for turning a raw HTTP string response, plus an optional OIDC configuration, into a
 * stream of token results, and for persisting a parsed token response against its request
 * parameters.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

import io.reactivex.Observable

import retrofit2.Response

interface OidcTokenService {

    fun requestTokenWithConfig(requestParams: RequestParamInternal, response: Response<String>,
                         config: OIDCConfiguration?) : Observable<Result<RequestTokenResponse>>
    fun saveToken(requestParams: RequestParamInternal, response: RequestTokenResponse)
}
