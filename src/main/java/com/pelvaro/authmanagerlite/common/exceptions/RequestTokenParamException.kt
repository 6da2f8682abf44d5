/*
 * Its one message text matches AuthChallengeException.MANDATORY_ATTRIBUTE_EMPTY, so the text alone
 * can't tell them apart.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class RequestTokenParamException(description: String): AMLException(description) {

    companion object {
        const val REQUEST_PARAM_STORE_URL_EMPTY = "Mandatory attribute is empty "
    }
}
