/*
 * Models a call's outcome as Success with data or one of four failure kinds, which callers can
 * tell apart with an exhaustive when over this sealed class.
 */
package com.pelvaro.authmanagerlite.data

import okhttp3.Response
import okhttp3.ResponseBody

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Failure<out T>(val throwable: Throwable) : Result<T>()
    data class FailureResponse<out T>(val response: Response?, val responseBody: ResponseBody?, val errorBody: ResponseBody?) : Result<T>()

    data class CancelledAppInBackground<out T>(val throwable: Throwable) : Result<T>()

    data class Cancelled<out T>(val throwable: Throwable) : Result<T>()
}
