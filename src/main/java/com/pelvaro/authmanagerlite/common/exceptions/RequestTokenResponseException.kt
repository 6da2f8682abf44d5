/*
 * Thrown when a request token response lacks a required value; each constant names it: token,
 * service URL, issue date, expiry or lifetime.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class RequestTokenResponseException(description: String): AMLException(description) {

    companion object {
        const val TOKEN_EMPTY = "Empty Token received"
        const val TOKEN_FOR_SERVICE_EMPTY = "For service url empty"
        const val TOKEN_ISSUE_DATE_EMPTY = "Token issued date empty"
        const val TOKEN_EXPIRY_EMPTY = "Token expiry empty"
        const val TOKEN_LIFETIME_EMPTY = "Token lifetime empty"
    }
}
