/*
 * Callback handed the outcome of a token fetch, wrapped in Result.
 */
package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

interface TokenResponseCallback {
    fun onTokenFetchResponse(token: Result<RequestTokenResponse>)
}
