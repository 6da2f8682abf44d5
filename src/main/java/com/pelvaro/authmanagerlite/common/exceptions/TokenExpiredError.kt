package com.pelvaro.authmanagerlite.common.exceptions

/**
 * The server refused the refresh token: a new sign-in is needed.
 */
class TokenExpiredError : Throwable("Token expired")
