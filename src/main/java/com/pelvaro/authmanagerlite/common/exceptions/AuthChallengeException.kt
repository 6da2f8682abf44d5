/*
 * Challenge parsing failure subclassing AMLException; its constants are the message texts passed
 * to the constructors.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class AuthChallengeException: AMLException {

    constructor(description: String): super(description)

    constructor(description: String, cause: Throwable): super(description, cause)

    companion object {
        const val UNSUPPORTED_CHALLENGE_FORMAT = "Unsupported challenge format"
        // Ends with a space, so any text appended stays separated.
        const val MANDATORY_ATTRIBUTE_EMPTY = "Mandatory attribute is empty "
    }
}
