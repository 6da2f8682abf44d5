/*
 * Token post failure extending Throwable directly; the cause may be null.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class TokenPostException(message: String, error: Throwable?) : Throwable(message,error)
