/*
 * Thrown when a parsed OAuth token response lacks a mandatory field; each constant names it:
 * access token, expiry, refresh token or token type.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class OAuthTokenParseException(description: String): AMLException(description) {
    companion object {
        const val ACCESS_TOKEN_EMPTY = "Access token is empty or null"
        const val EXPIRE_TIME_EMPTY = "Expiry time is empty or null"
        const val REFRESH_TOKEN_EMPTY = "Refresh token is empty or null"
        const val TOKEN_TYPE_EMPTY = "Token type is empty or null"
    }
}
