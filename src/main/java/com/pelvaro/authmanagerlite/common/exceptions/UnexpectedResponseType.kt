package com.pelvaro.authmanagerlite.common.exceptions

/*
 * raised when the response type is unexpected
 */
class UnexpectedResponseType(message: String? = ""): Throwable(message)
