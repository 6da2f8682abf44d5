/*
 * Holds an authentication challenge and derives values from its fields. validate throws on the
 * first blank mandatory field, and isComplete applies the same three checks as a Boolean.
 * realmTenant extracts one segment of the realm, and reasonCode groups reason strings into numeric
 * codes.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException

data class AuthChallenge(
    val realm: String = "",
    val reqtokentemplate: String = "",
    val reason:String = "",
    val locations:String = "",
    val servicerootHint: String = "",
){
    companion object

    val serviceRootHint: String get() = servicerootHint

    /**
     * Checks realm, then locations, then servicerootHint, and reports only the first blank one.
     * Reason is not checked, so an empty reason passes here and later maps to code 4.
     */
    fun validate() {
        var error = ""
        if (realm.isNullOrBlank()) error = "Mandatory attribute is empty  - realm"
        else if (locations.isNullOrBlank()) error = "Mandatory attribute is empty  - locations"
        else if (servicerootHint.isBlank()) error = "Mandatory attribute is empty  - serviceroot-hint"

        if (error.isNotEmpty())
            throw AuthChallengeException(error)
    }

    /**
     * Returns the third dot-separated part of the realm when it has exactly four parts,
     * otherwise an empty string.
     */
    val realmTenant: String get() {
        // For realm "a.b.tenant.d" this returns "tenant"; "a.b.c" or "a.b.c.d.e" give an empty
        // string.
        val parts = realm.split(".")
        if (parts.size == 4) return parts[2]

        return ""
    }

    fun isComplete(): Boolean = realm.isNotBlank() && locations.isNotBlank() && servicerootHint.isNotBlank()

    /**
     * Maps the challenge reason to a numeric code; unknown reasons map to 4.
     */
    val reasonCode: Int get() = when (reason) {
        "notoken" -> 0
        "nottrusted" -> 1
        "notforthisservice" -> 0
        "invalidtoken" -> 1
        "expired" -> 1
        "badpassword" -> 3
        "badaccount" -> 3
        "decryptfailed" -> 1
        "invalidAudience" -> 1
        "tokenSignatureNotVerified" -> 1
        "signatureinvalid" -> 1
        "passwordClaimNotFound" -> 2
        "wrongclaims" -> 2
        "gatewayclaimsinconsistent" -> 2
        else -> 4
    }
}
