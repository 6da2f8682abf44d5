/*
 * Pulls webview credential details out of an XML authenticate response. It walks the pull-parser
 * events and remembers the most recent text node. When a PostBack, CancelPostBack, Type or
 * StartUrl element closes, that text is stored in the matching local. When a Credential element
 * closes and its Type was webview (compared case-insensitively), the collected values are copied
 * into the result, which is then validated.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.data.model.AuthenticateResponse
import org.xmlpull.v1.XmlPullParser

class ExplicitFormsAuthResponseParser(input: String) : BasePullParser2<AuthenticateResponse>(input) {
    private val logTag = "ExplicitFormsAuthResponseParser"

    private val credentialTag = "Credential"
    private val postBackTag = "PostBack"
    private val cancelPostBackTag = "CancelPostBack"
    private val typeTag = "Type"
    private val startUrlTag = "StartUrl"

    private val webviewValue = "webview"

    override fun parse(): AuthenticateResponse {
        var parser = getParser()
        // Holds the text of the last TEXT event seen; an end tag takes whatever text came most
        // recently before it.
        var txtValue = ""
        var eventType = parser.eventType

        val result = AuthenticateResponse()

        // These locals persist across Credential elements, so if several webview credentials
        // appear, the last one closed wins.
        var postBack = ""
        var cancelPostBack = ""
        var type = ""
        var startUrl = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // name is null for TEXT events, so only END_TAG branches compare it.
            val tagName = parser.name
            when (eventType) {
                XmlPullParser.END_TAG -> {
                    when {
                        tagName == postBackTag -> {
                            postBack = txtValue
                        }
                        tagName == cancelPostBackTag -> {
                            cancelPostBack = txtValue
                        }
                        tagName == typeTag -> {
                            type = txtValue
                        }
                        tagName == startUrlTag -> {
                            startUrl = txtValue
                        }
                        // Type must close before its enclosing Credential does, because the check
                        // reads the already-stored type.
                        tagName == credentialTag && (webviewValue.equals(type, true)) -> {
                            result.postBack = postBack
                            result.cancelPostback = cancelPostBack
                            result.credentialType = type
                            result.webViewStartUrl = startUrl
                        }
                    }
                }
                XmlPullParser.TEXT -> {
                    txtValue = parser.text
                }
            }
            eventType = parser.next()
        }

        result.validate(webviewValue)
        logFinished(logTag)
        return result
    }
}
