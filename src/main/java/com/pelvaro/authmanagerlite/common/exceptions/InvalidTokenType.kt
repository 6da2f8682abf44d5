package com.pelvaro.authmanagerlite.common.exceptions

/*
 * Raised when a token has an invalid type
 */
class InvalidTokenType(message: String) : Throwable(message)
