/*
 * Pairs a service URL, held as a String rather than a URL, with its auth challenge.
 */
package com.pelvaro.authmanagerlite.data.model

data class UrlChallengeParamInternal(
    val serviceUrl: String,
    val authChallenge: AuthChallenge
) {
    override fun toString(): String {
        return "UrlChallengeParamInternal(serviceUrl=$serviceUrl, authChallenge=$authChallenge)"
    }
}
