/*
 * Reads a discovery XML document into a CtxStoreDiscoveryDocument. parse walks every event of the
 * inherited pull parser, records the AuthEnd-point and End-point texts, and passes each Service
 * start tag to parseService, which reads that one service block for the list. Both methods advance
 * the same parser, so parse resumes at the Service end tag where parseService stopped. Read errors
 * are logged and end the loop, and whatever was collected is kept.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocument
import com.pelvaro.workspace.helper.model.DiscoveryDocumentService
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class DiscoveryDocumentParser(input: String) :
    XmlParser<CtxStoreDiscoveryDocument>(input) {

    private val authEndTag = "AuthEnd-point"
    private val endPointTag = "End-point"
    private val serviceTag = "Service"
    private val srIdTag = "SRID"
    private val nameTag = "Name"
    private val addressTag = "Address"
    private val parserTag = "DiscoveryDocumentParser"


    override fun parse(): CtxStoreDiscoveryDocument {
        var eventType = parser.eventType
        var name: String?
        val doc = CtxStoreDiscoveryDocument()
        // Holds the last text event seen anywhere. An end tag takes the most recent text, so an
        // empty endpoint element picks up earlier text or whitespace.
        var text = ""
        val listService: MutableList<DiscoveryDocumentService> = mutableListOf()

        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = parser.name
            when (eventType) {

                XmlPullParser.START_TAG -> {
                    if (name == serviceTag) {
                        // parseService leaves the parser on the Service end tag, and the next call
                        // below steps past it.
                        listService.add(parseService())
                    }
                }

                XmlPullParser.TEXT -> {
                    text = parser.text
                }

                XmlPullParser.END_TAG -> {
                    if (name == authEndTag) {
                        logger.logInfo(parserTag, "AuthEnd-point tag found in DiscoveryDocumentParser")
                        doc.authEndpoint = text
                    } else if (name == endPointTag) {
                        logger.logInfo(parserTag, "End-point tag found in DiscoveryDocumentParser")
                        doc.endPoint = text
                    }
                }
            }
            try {
                eventType = parser.next()
            } catch (ex: XmlPullParserException) {
                logger.logError(
                    parserTag,
                    "Error occured while parsing CtxStoreDiscoveryDocument: ${ex.message}"
                )
                break
            } catch (ex: IOException) {
                logger.logError(
                    parserTag,
                    "Error occured while parsing CtxStoreDiscoveryDocument: ${ex.message}"
                )
                break
            }
        }
        // Assigned after the loop, so services parsed before an error are still returned.
        doc.listOfServices = listService

        return doc
    }

    /**
     * Must be called on a Service start tag: the first iteration reads its type attribute, and the
     * loop runs until the next Service end tag or the end of the document. SRID, Name and Address
     * take the last text seen when each closes, and absent elements or attributes leave empty
     * strings. Example: <Service type="X"><SRID>7</SRID></Service> gives srid "7", type "X", and
     * empty name and address.
     */
    fun parseService(): DiscoveryDocumentService {
        var srid: String
        var name: String
        var address: String
        var type: String
        var name2 = parser.name
        var eventType = parser.eventType
        var text = ""
        srid = ""
        name = ""
        address = ""
        type = ""
        while ((serviceTag != name2 || eventType != XmlPullParser.END_TAG) && eventType != XmlPullParser.END_DOCUMENT) {

            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (name2 == serviceTag) {
                        type = parser.getAttributeValue(null, "type") ?: ""
                    }
                }

                XmlPullParser.TEXT -> {
                    text = parser.text
                }

                XmlPullParser.END_TAG -> {
                    if (name2 == srIdTag) {
                        srid = text
                    } else if (name2 == nameTag) {
                        name = text
                    } else if (name2 == addressTag) {
                        address = text
                    }
                }
            }
            try {
                eventType = parser.next()
            } catch (ex: XmlPullParserException) {
                logger.logError(
                    parserTag,
                    "Error occured while parsing service in Account records: ${ex.message}"
                )
                break

            } catch (ex: IOException) {
                logger.logError(
                    parserTag,
                    "Error occured while parsing service in  Account records: ${ex.message}"
                )
                break
            }
            name2 = parser.name
        }
        return DiscoveryDocumentService(srid, name, address, type)
    }


}
