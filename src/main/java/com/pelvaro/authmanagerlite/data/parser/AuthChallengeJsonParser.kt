/*
 * Turns a JSON string into an AuthChallenge with the injected Gson; validation is left to the
 * model's own validate, which parseValidated runs after parse.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.data.model.AuthChallenge

class AuthChallengeJsonParser(private val input: String) : JsonParser<AuthChallenge>() {
    override fun parse(): AuthChallenge {
        return jsonParser.fromJson(input, AuthChallenge::class.java)
    }

    override fun validate(t: AuthChallenge) {
        t.validate()
    }
}
