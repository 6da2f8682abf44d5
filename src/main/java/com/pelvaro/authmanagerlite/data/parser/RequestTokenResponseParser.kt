/*
 * Parses a request-token XML response into a RequestTokenResponse. Each known element's text is
 * captured when its end tag is reached. An absolute expiry time is then computed, preferring the
 * relative lifetime over the ISO 8601 expiry. The parsed strings, the computed expiry and the
 * service URL given by the caller are combined and validated.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser

internal class RequestTokenResponseParser(input: String, private val  serviceUrl: String) : BasePullParser2<RequestTokenResponse>(input),
    AMLKoinComponent {

    private val parserTag = "RequestTokenResponseParser"

    private val forServiceTag   = "for-service"
    private val issuedTag       = "issued"
    private val expiryTag       = "expiry"
    private val lifetimeTag     = "lifetime"
    private val tokenTag        = "token"
    private val webLogoffUrlTag = "webLogoffUrl"

    private val amlDateParserLazy = inject<TimeParser>()
    /**
     * Resolved lazily through Koin, so the time parser is only fetched when parse() computes the
     * expiry.
     */
    private val amlDateParser: TimeParser by amlDateParserLazy

    override fun parse(): RequestTokenResponse {
        var background: String = ""
        var event: Int = getParser().eventType

        var forService = ""
        var issued = ""
        var expiry = ""
        var lifetime = ""
        var webLogoffUrl =""

        var token = ""

        // Iterate over the response
        while (event != XmlPullParser.END_DOCUMENT) {
            val name = getParser().name

            when (event) {
                // Each field takes the last text seen before its closing tag; unrecognised tags
                // are ignored and leave the buffer untouched.
                XmlPullParser.END_TAG -> {
                    when {
                        name == forServiceTag -> forService = background
                        name == issuedTag -> issued = background
                        name == expiryTag -> expiry = background
                        name == lifetimeTag -> lifetime = background
                        name == tokenTag -> token = background
                        name == webLogoffUrlTag -> webLogoffUrl = background
                    }
                }
                XmlPullParser.TEXT -> {
                    background = getParser().text
                }
            }
            event = getParser().next()
        }

        // A lifetime that parses is preferred over expiry. Because it is added to
        // System.currentTimeMillis(), the result is an epoch time in milliseconds. For example, a
        // parsed lifetime of 3600000 gives an expiry one hour from now.
        var tokenExpiry: Long = amlDateParser.parseLifeTime(lifetime)
        if (tokenExpiry != TimeParser.getInvalidValue()) {
            // a valid lifetime is relative to "now"
            tokenExpiry = tokenExpiry!! + System.currentTimeMillis()
        } else {
            // Reached only when the lifetime could not be parsed; the absolute expiry text is used
            // instead.
            tokenExpiry = amlDateParser.parseIso8601(expiry)
        }

        // The raw issued, expiry and lifetime strings are kept alongside the computed
        // milliseconds, and serviceUrl is passed through unchanged as the service hint.
        val succeededData = RequestTokenResponse(
            tokenForService = forService,
            tokenIssuedDate = issued,
            tokenExpiryDate = expiry,
            tokenLifeTime = lifetime,
            token = token,
            tokenExpiryUTCMillis = tokenExpiry,
            webLogoffUrl = webLogoffUrl,
            serviceHintUrl = serviceUrl)
        // Validation runs before the finish is logged, so a response that fails validation is
        // never returned from here.
        succeededData.validate()
        logFinished(parserTag)

        return succeededData
    }
}
