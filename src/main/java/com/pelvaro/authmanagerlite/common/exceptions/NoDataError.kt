package com.pelvaro.authmanagerlite.common.exceptions

/**
 * No row or value was found for the request.
 */
class NoDataError : Throwable("No data")
