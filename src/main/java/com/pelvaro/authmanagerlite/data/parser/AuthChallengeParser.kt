/*
 * Reads key/value pairs from an authentication challenge header and builds an AuthChallenge from
 * five of them. parse rejects any challenge lacking the expected scheme name. parseChallenge then
 * scans every quoted pair into a map and reads the required keys from it. Any failure inside is
 * rethrown as AuthChallengeException.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import java.util.HashMap
import java.util.regex.Pattern

class AuthChallengeParser : AMLKoinComponent {
    private val logTag = "AuthChallengeParser"
    /**
     * Matches key="value" or key:"value"; the key needs at least two word characters and may
     * contain one hyphen, so serviceroot-hint is captured, and the quoted value may not contain a
     * quote, space or comma.
     */
    private val pairRegex = """(\w+?\-?\w+)[:=]["]([^" ,]*)""""
    private val pairPattern = Pattern.compile(pairRegex)
    private val logger: Logger2 by getKoin().rootScope.inject<Logger2>()

    //constants
    private val schemeName = "CitrixAuth"

    private val keyGroupIndex = 1
    private val valueGroupIndex = 2

    private val realmKey = "realm"
    private val requestTokenTemplateKey = "reqtokentemplate"
    private val reasonKey = "reason"
    private val locationsKey = "locations"
    private val serviceRootHintKey = "serviceroot-hint"

    /**
     * Does the actual parsing
     * Returns the extracted parts from the challenge
     */
    private fun parseChallenge(challenge: String, serviceUrl: String): AuthChallenge {
        // A key repeated in the challenge keeps only its last value.
        val bundle = HashMap<String, String>()
        val matcher = pairPattern.matcher(challenge)
        while (matcher.find()) {
            val key = matcher.group(keyGroupIndex)
            val value = matcher.group(valueGroupIndex)
            bundle[key] = value
        }

        // getValue throws if the key was never matched, which parse turns into an
        // AuthChallengeException; only a present but empty hint falls back to serviceUrl.
        var serviceRootHint = bundle.getValue(serviceRootHintKey)
        if (serviceRootHint.isEmpty()) {
            logger.logError(logTag, "!@ Service root hint is empty, falling back to service url provided")
            serviceRootHint = serviceUrl
        }

        logger.logWarning(logTag, "Parsing CitrixAuth challenge finished...")
        // The other four keys are all required in the same way, though their values may be empty.
        return AuthChallenge(
                realm = bundle.getValue(realmKey),
                reqtokentemplate = bundle.getValue(requestTokenTemplateKey),
                reason = bundle.getValue(reasonKey),
                locations = bundle.getValue(locationsKey),
                servicerootHint = serviceRootHint
        )
    }

    /**
     * @param challenge the challenge value, which must contain CitrixAuth
     * @param fallbackServiceUrl used as the service root hint if the challenge's service root hint is empty.
     */
    fun parse(challenge: String, fallbackServiceUrl: String): AuthChallenge {
        if (!(challenge.contains(schemeName))) {
            throw AuthChallengeException("Unsupported challenge format")
        }
        // Wrapping here gives callers a single exception type, whether a key is missing or
        // anything else fails.
        try {
            return parseChallenge(challenge, fallbackServiceUrl)
        } catch (e: Exception) {
            throw AuthChallengeException(e.toString(), e)
        }
    }
}
