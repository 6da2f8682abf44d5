package com.pelvaro.authmanagerlite.common.exceptions

/*
 * raised when user cancelled the login process
 */
class LoginCancelledByUser: Throwable {

    constructor(message:String): super(message)

    /**
     * Message is null here; only the cause is kept.
     */
    constructor(cause: Throwable): super(null, cause)
}
