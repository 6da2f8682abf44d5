/*
 * Deserializes an OAuth token response with Gson and stamps it with an absolute expiry. validate
 * rejects a token with no access token, refresh token, expiry or type.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.common.exceptions.OAuthTokenParseException
import com.pelvaro.authmanagerlite.data.model.OAuthToken

class OAuthTokenParser(private val input: String) : JsonParser<OAuthToken>() {

    override fun parse(): OAuthToken {
        val oAuthToken = jsonParser.fromJson(input, OAuthToken::class.java)
        // expiresIn is in seconds and is converted to an epoch-millisecond deadline; for example,
        // expiresIn 3600 gives now plus 3,600,000 ms.
        oAuthToken.tokenExpiryMillis = System.currentTimeMillis() + (oAuthToken.expiresIn * 1000)
        return oAuthToken
    }

    /**
     * Checks run in order and stop at the first failure.
     */
    override fun validate(oAuthToken: OAuthToken) {
        if (oAuthToken.accessToken.isEmpty()) throw OAuthTokenParseException("Access token is empty or null")
        if (oAuthToken.refreshToken.isEmpty()) throw OAuthTokenParseException("Refresh token is empty or null")
        if (oAuthToken.expiresIn == 0L) throw OAuthTokenParseException("Expiry time is empty or null")
        if (oAuthToken.tokenType.isEmpty()) throw OAuthTokenParseException("Token type is empty or null")
    }
}
