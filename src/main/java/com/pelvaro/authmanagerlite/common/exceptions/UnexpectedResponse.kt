/*
 * Keeps the OkHttp response with its nullable body and error body for handlers to inspect.
 */
package com.pelvaro.authmanagerlite.common.exceptions

import okhttp3.Response
import okhttp3.ResponseBody

class UnexpectedResponse(val response: Response, val responseBody: ResponseBody?, val errorBody: ResponseBody?): Throwable("")
