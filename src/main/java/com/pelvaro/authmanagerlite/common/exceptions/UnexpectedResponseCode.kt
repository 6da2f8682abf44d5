package com.pelvaro.authmanagerlite.common.exceptions

/**
 * The server answered with a status code the caller does not handle.
 */
class UnexpectedResponseCode(val code: Int) : Throwable("Unexpected response code $code")
