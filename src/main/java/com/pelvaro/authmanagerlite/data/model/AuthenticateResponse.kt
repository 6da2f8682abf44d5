/*
 * Holds the webview sign-in details of an authentication response, which validate checks field by
 * field.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.ExplicitFormsAuthResponseException

data class AuthenticateResponse(
    var postBack : String = "",
    var cancelPostback : String ="",
    var credentialType : String = "",
    var webViewStartUrl : String = ""){

    /**
     * Throws ExplicitFormsAuthResponseException for the first failure only, in this order:
     * credentialType not equal to type ignoring case, then a blank start URL, postback or cancel
     * postback.
     */
    fun validate(type: String){
        var error = ""
        if (!credentialType.equals(type, true))
            error =  "Credential type webview not found. Others not supported."
        else if (webViewStartUrl.isNullOrBlank())
            error = "Webview starturl is empty."
        else if (postBack.isNullOrBlank())
            error = "Webview postback url is empty."
        else if (cancelPostback.isNullOrBlank())
            error = "Webview cancel postback url is empty."

        if (error.isNotEmpty())
            throw ExplicitFormsAuthResponseException(error)
    }
}
