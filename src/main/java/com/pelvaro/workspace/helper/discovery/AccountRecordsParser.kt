/*
 * Scans an account-records XML document for the first account whose type element reads "Store",
 * and turns that account's service metadata into a DiscoveryService. parse walks the events of the
 * inherited pull parser and hands each account start tag to parseAccount. For a Store account,
 * parseAccount calls parseService to collect the SRID, Name, Address, service type, storeGuid and
 * customerId. All three methods advance the same parser, so each continues from where the previous
 * one stopped. Read failures are logged and end the current loop instead of propagating.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.model.DiscoveryService
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class AccountRecordsParser(input: String) : XmlParser<DiscoveryService>(input) {

    /**
     * Tag matching is exact and case-sensitive, so "name" (the account's type element) and "Name"
     * (the service's display name) are different tags.
     */
    private val serviceTag = "Service"
    private val metadataTag = "metadata"
    private val accountTag = "account"
    private val storeTag = "Store"
    private val srIdTag = "SRID"
    private val nameTag = "Name"
    private val nameAttrTag = "name"
    private val addressTag = "Address"
    private val parserTag = "AccountsRecordParser"
    private val propertyTag = "property"
    private val storeGuidTag = "storeGuid"
    private val customerIdTag = "customerId"

    /**
     * Returns the service from the first account that yields type "Store". Otherwise it returns
     * whatever the last account produced, or a fresh DiscoveryService if no account tag was seen.
     */
    override fun parse(): DiscoveryService {
        var eventType = parser.eventType
        var service = DiscoveryService()
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = parser.name
            // These are reset on each event, so an error from an earlier step cannot trigger the
            // checks below.
            var errorException: Exception? = null
            var errorMessage = ""
            if (eventType == XmlPullParser.START_TAG && name == accountTag) {
                logger.logInfo(parserTag, "Account found in Account Records. Checking for relevance")
                try {
                    service = parseAccount()
                } catch (ex: XmlPullParserException) {
                    errorException = ex
                    errorMessage = "Error occured while parsing account in Account records: "
                } catch (ex: IOException) {
                    errorException = ex
                    errorMessage = "Error occured while parsing account in  Account records: "
                }
                // Only a successful Store result stops the scan; any other account is skipped and
                // the search goes on to the next account tag.
                if (errorException == null && service.type == this.storeTag) {
                    break
                }
            }
            // A failure inside an account ends the whole scan, and service keeps its previous
            // value.
            if (errorException != null) {
                logger.logError(parserTag, "$errorMessage${errorException.message}")
                break
            }
            try {
                eventType = parser.next()
            } catch (ex: XmlPullParserException) {
                errorException = ex
                errorMessage = "Error occured while parsing Account records: "
            } catch (ex: IOException) {
                errorException = ex
                errorMessage = "Error occured while parsing Account records: "
            }

            if (errorException != null) {
                logger.logError(parserTag, "$errorMessage${errorException.message}")
                break
            }
        }
        return service
    }

    /**
     * Expects the parser on an account start tag and reads until that account's end tag or the end
     * of the document. The last text seen before a closing name tag decides the outcome: "Store"
     * leads to parseService, and anything else returns an empty DiscoveryService at once, so only
     * the first name element counts. Example: in <name>Store</name>, the TEXT event sets type to
     * "Store", and the name END_TAG then calls parseService.
     */
    fun parseAccount(): DiscoveryService {

        var name = parser.name
        var eventType = parser.eventType
        var type = ""
        val service = DiscoveryService()
        while ((accountTag != name || eventType != XmlPullParser.END_TAG) && eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.TEXT -> {
                    // Holds the most recent text event, including whitespace between tags.
                    type = parser.text
                }

                XmlPullParser.END_TAG -> {
                    if (name == nameAttrTag) {
                        if (type == storeTag) {
                            logger.logInfo(
                                parserTag,
                                "account is mobile client specific. checking for service"
                            )
                            val parsedService = parseService()
                            if (parsedService.type == storeTag) {
                                logger.logInfo(parserTag, "Mobile client specific service found")
                                return parsedService
                            }
                        } else {
                            return service
                        }
                    }
                }
            }

            try {
                eventType = parser.next()
            } catch (ex: XmlPullParserException) {
                logger.logError(
                    parserTag,
                    "Error occured while parsing account in Account records: ${ex.message}"
                )
                // On a read error the loop stops and the still-empty service is returned.
                break
            } catch (ex: IOException) {
                logger.logError(
                    parserTag,
                    "Error occured while parsing account in Account records: ${ex.message}"
                )
                break
            }

            name = parser.name

        }
        return service
    }

    /**
     * Collects fields until the closing account or metadata tag. SRID, Name and Address take the
     * last text seen when their end tag closes. The type comes from a Service start tag's type
     * attribute, and property tags named storeGuid or customerId supply their value attribute.
     * Example: <property name="customerId" value="42"/> sets customerId to "42".
     */
    fun parseService(): DiscoveryService {
        var name = parser.name
        var eventType = parser.eventType
        var srid = ""
        var name_ = ""
        var address_ = ""
        var type = ""
        var text = ""
        var storeGuid = ""
        var customerId = ""
        // Reads until the closing account or metadata tag
        while (((accountTag != name && metadataTag != name) || eventType != XmlPullParser.END_TAG) && eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.TEXT -> {
                    text = parser.text
                }

                XmlPullParser.END_TAG -> {
                    if (name == srIdTag) {
                        srid = text
                    } else if (name == nameTag) {
                        name_ = text
                    } else if (name == addressTag) {
                        address_ = text
                    }
                }

                XmlPullParser.START_TAG -> {
                    when (name) {
                        serviceTag -> {
                            type = parser.getAttributeValue(null, "type") ?: ""
                        }

                        propertyTag -> {
                            val propertyName: String = parser.getAttributeValue(null, "name") ?: ""
                            if (propertyName == storeGuidTag) {
                                storeGuid = parser.getAttributeValue(null, "value") ?: ""
                            } else if (propertyName == customerIdTag) {
                                customerId = parser.getAttributeValue(null, "value") ?: ""
                            }
                        }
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
                // Stops early but still returns the fields gathered so far.
                break
            } catch (ex: IOException) {
                logger.logError(
                    parserTag,
                    "Error occured while parsing service in  Account records: ${ex.message}"
                )
                break
            }


            name = parser.name


        }


        // The arguments are positional, so their order must match the DiscoveryService
        // constructor.
        return DiscoveryService(srid, name_, address_, type, storeGuid, customerId)
    }

}
