/*
 * Classifies an HTTP outcome or a failure met while handling it.
 */
package com.pelvaro.workspace.helper.common

enum class ResponseType {
    SUCCESS,
    CLIENT_ERROR,
    SERVER_ERROR,
    REDIRECTION,
    INFORMATIONAL,
    ILLEGAL_EXCEPTION,
    XML_PARSING_ERROR
}
