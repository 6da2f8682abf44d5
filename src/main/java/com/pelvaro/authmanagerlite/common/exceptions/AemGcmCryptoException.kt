/*
 * Extends Throwable, not AMLException, so handlers catching AMLException miss it.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class AemGcmCryptoException(message: String, error: Throwable) : Throwable(message, error)
