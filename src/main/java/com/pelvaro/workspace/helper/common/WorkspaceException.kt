/*
 * Error carrying an optional response and type; its message is the response's message, or null.
 */
package com.pelvaro.workspace.helper.common

class WorkspaceException(
    cause: Throwable? = null,
    val response: HttpResponse2? = null,
    val errorType: ErrorType = ErrorType.UNKNOWN_ERROR
) : Throwable(response?.message, cause)
