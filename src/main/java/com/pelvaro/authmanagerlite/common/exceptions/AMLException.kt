/*
 * Base exception for library errors, built from a description, a cause, or both.
 */
package com.pelvaro.authmanagerlite.common.exceptions

open class AMLException: Exception {
    constructor(description: String): super(description)

    constructor(description: String, cause: Throwable): super(description, cause)

    /**
     * Passing null keeps the message null instead of copying the cause's text.
     */
    constructor(cause: Throwable): super(null, cause)

}
