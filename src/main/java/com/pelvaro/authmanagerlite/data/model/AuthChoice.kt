/*
 * Holds an offered authentication choice. validate throws RequestTokenChoiceException naming the
 * first failing check: a blank protocol, a protocol that differs from protocolType ignoring case,
 * or a blank location.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenChoiceException

data class AuthChoice(
    var protocol : String = "",
    var location : String = ""){

    fun validate(protocolType: String){
        var error = ""
        if (protocol.isNullOrBlank())
            error = "Auth choice not supported."
        else if (!protocol.equals(protocolType, true))
            error = "Choice protocol not supported  - $protocol"
        else if (location.isNullOrBlank())
            error = "Choice location empty."

        if (error.isNotEmpty())
            throw RequestTokenChoiceException(error)
    }
}
