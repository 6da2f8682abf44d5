/*
 * Holds the endpoint URLs and supported-capability lists from an OpenID Connect discovery
 * document, with each property bound by Gson to its snake_case JSON key. Equality and hashing are
 * written by hand over all seven properties. Two instances parsed from the same document therefore
 * compare equal and can serve as map keys or set members.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName
import java.util.Objects

/**
 * Every property is a var, so changing one after the object is placed in a hash-based collection
 * changes its hashCode and can make it impossible to find there.
 */
class OidcDiscoveryEndpoint(
    @SerializedName("authorization_endpoint")
    var authorizationEndpoint: String,

    @SerializedName("token_endpoint")
    var tokenEndpoint: String,

    @SerializedName("revocation_endpoint")
    var revocationEndpoint: String,

    @SerializedName("scopes_supported")
    var scopesSupported: List<String>,

    @SerializedName("response_types_supported")
    var responseTypesSupported: List<String>,

    @SerializedName("grant_types_supported")
    var grantTypesSupported: List<String>,

    @SerializedName("code_challenge_methods_supported")
    var codeChallengeMethodsSupported: List<String>
) {
    override fun toString(): String {
        // The labels in this output do not all match the property names, for example
        // scopesSupportedList and codeChallengeSupportedMethodsList, so search logs by these
        // labels.
        return "OIDCDiscoveryEndPoint(authorizationEndpoint=$authorizationEndpoint, tokenEndpoint=$tokenEndpoint, revocationEndpoint=$revocationEndpoint, scopesSupportedList=$scopesSupported, responseTypesSupportedList=$responseTypesSupported, grantTypesSupported=$grantTypesSupported, codeChallengeSupportedMethodsList=$codeChallengeMethodsSupported)"
    }

    // Fields may be left null by Gson, so comparisons and hashes are null-safe
    override fun equals(other: Any?): Boolean{
        if (this === other) {
            return true
        }else if (other is OidcDiscoveryEndpoint) {
            // The lists compare by List.equals, which depends on order, so ["openid","email"] is
            // not equal to ["email","openid"].
            if(this.authorizationEndpoint == other.authorizationEndpoint &&
                this.tokenEndpoint == other.tokenEndpoint &&
                this.revocationEndpoint == other.revocationEndpoint &&
                this.scopesSupported == other.scopesSupported &&
                this.responseTypesSupported == other.responseTypesSupported &&
                this.grantTypesSupported == other.grantTypesSupported &&
                this.codeChallengeMethodsSupported == other.codeChallengeMethodsSupported) {

                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    /**
     * Uses the same seven fields as equals, so equal objects always give equal hashes.
     */
    override fun hashCode(): Int {
        var hcode: Int = 0
        // Objects.hashCode gives 0 for null, and each step multiplies the total so far by 31
        // before adding the next field, so field order matters and Int overflow wraps silently.
        // For example, if only authorizationEndpoint is set, with hash h, the result is h times 31
        // to the sixth power.
        hcode = 31 * hcode + Objects.hashCode(this.authorizationEndpoint)
        hcode = 31 * hcode + Objects.hashCode(this.tokenEndpoint)
        hcode = 31 * hcode + Objects.hashCode(this.revocationEndpoint)
        hcode = 31 * hcode + Objects.hashCode(this.scopesSupported)
        hcode = 31 * hcode + Objects.hashCode(this.responseTypesSupported)
        hcode = 31 * hcode + Objects.hashCode(this.grantTypesSupported)
        hcode = 31 * hcode + Objects.hashCode(this.codeChallengeMethodsSupported)
        return hcode
    }
}
