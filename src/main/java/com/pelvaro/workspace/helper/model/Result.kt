/*
 * Wraps an operation's outcome as success with data, failure with a throwable, an HTTP failure
 * with raw response parts, or cancellation.
 */
package com.pelvaro.workspace.helper.model

import okhttp3.Response
import okhttp3.ResponseBody

sealed class Result<out T> {

    data class Success<out T>(val data: T) : Result<T>()
    data class Failure<out T>(val throwable: Throwable) : Result<T>()
    /**
     * All three parts are nullable, so a failure may carry only some of them.
     */
    data class FailureResponse<T>(
        val response: Response?,
        val responseBody: ResponseBody?,
        val errorBody: ResponseBody?
    ) : Result<T>()

    data class Cancelled<out T>(val throwable: Throwable) : Result<T>()
}
