/*
 * Thrown when an explicit forms auth response is rejected; each constant says which check failed:
 * a non-webview credential type or an empty start, postback or cancel postback URL.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class ExplicitFormsAuthResponseException(description: String): AMLException(description) {

    companion object {
        const val CREDENTIAL_TYPE_INVALID = "Credential type webview not found. Others not supported."
        const val WEBVIEW_START_URL_EMPTY = "Webview starturl is empty."

        const val WEBVIEW_POSTBACK_URL_EMPTY = "Webview postback url is empty."
        const val WEBVIEW_CANCEL_POSTBACK_URL_EMPTY = "Webview cancel postback url is empty."

    }
}
