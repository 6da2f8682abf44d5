/*
 * Scans a token-choices XML response for choice elements and keeps the protocol and location of
 * the one whose protocol is ExplicitForms. Text events are held in a buffer and assigned to a
 * field when the enclosing element closes. The result is validated before it is returned.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.data.model.AuthChoice
import org.xmlpull.v1.XmlPullParser

internal class RequestTokenChoicesParser (input: String) : BasePullParser2<AuthChoice>(input)
{
    private val parserTag = "RequestTokenChoicesParser"

    private val choiceTag       = "choice"
    private val protocolTag     = "protocol"
    private val locationTag     = "location"

    private val explicitFormsName = "ExplicitForms"

    override fun parse(): AuthChoice
    {
        // Holds the most recent text node, so an end tag picks up the text that came just before
        // it.
        var background: String = ""
        var event: Int = getParser().eventType
        val choice = AuthChoice()

        var protocol = ""
        var location = ""

        // Iterate over the response
        while (event != XmlPullParser.END_DOCUMENT)
        {
            // Read before the switch, so it is the tag name on END_TAG events; on TEXT events it
            // is not used.
            val name = getParser().name

            when (event)
            {
                XmlPullParser.END_TAG ->
                {
                    when
                    {
                        // For example, <protocol>ExplicitForms</protocol> produces TEXT
                        // "ExplicitForms" and then END_TAG protocol, which sets protocol to
                        // "ExplicitForms".
                        name == protocolTag -> protocol = background
                        name == locationTag -> location = background
                        name == choiceTag -> {
                            // The comparison ignores case, so "explicitforms" also matches. If
                            // more than one choice matches, the last one overwrites the earlier
                            // ones. Choices with other protocols leave the AuthChoice unchanged.
                            if (protocol.equals(explicitFormsName, ignoreCase = true))
                            {
                                val succeededProtocol = protocol
                                val succeededLocation = location

                                choice.protocol = succeededProtocol
                                choice.location = succeededLocation
                            }
                        }
                    }
                }
                XmlPullParser.TEXT ->
                {
                    background = getParser().text
                }
            }
            event = getParser().next()
        }

        // Runs after the whole document, so it sees either the matched choice or the untouched
        // fields of a fresh AuthChoice.
        choice.validate(explicitFormsName)

        logFinished(parserTag)
        return choice
    }
}
