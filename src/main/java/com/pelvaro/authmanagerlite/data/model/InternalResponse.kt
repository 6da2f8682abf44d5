/*
 * Bundles an OkHttp Response with its code, headers, and nullable body and error body.
 */
package com.pelvaro.authmanagerlite.data.model

import okhttp3.Headers
import okhttp3.Response
import okhttp3.ResponseBody

data class InternalResponse(
    val responseCode: Int,
    val headers: Headers,
    val rawResponse: Response,
    val responseBody: ResponseBody?,
    val errorBody: ResponseBody?)
