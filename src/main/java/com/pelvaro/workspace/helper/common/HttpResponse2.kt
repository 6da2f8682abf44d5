/*
 * Carries one HTTP response's status code, body, message, headers and classified outcome as an
 * immutable value.
 */
package com.pelvaro.workspace.helper.common

data class HttpResponse2(val responseCode: Int,
                    val body: String?,
                    val message: String?,
                    val responseHeader: Map<String, List<String>>?,
                    val responseType: ResponseType
) {
    /**
     * Prints every field, body included, under the name Response.
     */
    override fun toString(): String =
        "Response(responseCode=$responseCode, body=$body, message=$message, responseHeader=$responseHeader, responseType=$responseType)"
}
