/*
 * Converts sign-in results into positional string arrays and back into named ContentValues
 * columns, so the data can travel as job extras. The row builders fix each field's slot. The
 * matching readers must read the same slots: toTokenValues reads challenge rows and
 * toAccountValues reads OIDC rows. Changing an index on one side but not the other silently moves
 * data into the wrong column. Each reader returns null for a null row and throws
 * ArrayIndexOutOfBoundsException for a row shorter than the highest index it reads.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.google.gson.Gson

class SsoTokenMapper : AMLKoinComponent {
    /**
     * Resolved lazily from the Koin root scope on first use, so serialising a row needs a Gson
     * registered there.
     */
    private val gson: Gson by getKoin().rootScope.inject()

    // Expects a row built by toChallengeRow
    fun toTokenValues(columns: Array<String?>?): ContentValues? {
        if (columns == null) {
            return null
        }
        val values = ContentValues()
        // Indices follow toChallengeRow: for example, column 0 carries the realm tenant into
        // authDomain and column 6 carries the previous tenant into oldAuthDomain.
        values.put("service", columns[2])
        values.put("storeUrl", columns[8])
        values.put("isActiveUser", columns[9])
        values.put("isActiveStore", columns[10])
        values.put("userId", columns[5])
        values.put("oldAuthDomain", columns[6])
        values.put("authDomain", columns[0])
        values.put("realm", columns[1])
        values.put("challenge", columns[3])
        values.put("data", columns[4])
        values.put("tokenType", columns[7])
        // toChallengeRow never fills slots 11 to 13, so extra1 to extra3 are stored as null.
        values.put("extra1", columns[11])
        values.put("extra2", columns[12])
        values.put("extra3", columns[13])
        return values;
    }

    fun defaultActiveFlags(): Array<String> {
        // One-element flag array that toActiveStoreValues can read, since it uses only index 0.
        return arrayOf("1")
    }

    fun toOidcTokenRow(oidcDbParam: OIDCDbDataParams): Array<String?> {
        // The whole token object is stored as one JSON string in slot 4, which toAccountValues
        // maps to data.
        val tokenStr = gson.toJson(oidcDbParam.oAuthToken)
        return arrayOfNulls<String>(9).also {
            it[0] = oidcDbParam.userId
            it[1] = oidcDbParam.clientId
            it[2] = oidcDbParam.scope
            it[3] = oidcDbParam.authDomain
            it[4] = tokenStr
            it[5] = oidcDbParam.storeUrl
            // Slots 6 and 7 mark the user and the store active; slot 8 stays null and becomes
            // extra1.
            it[7] = "1"
            it[6] = "1"
        };
    }

    fun toStoreRow(url: String): Array<String?>? {
        return arrayOf(url);
    }

    fun toChallengeRow(
        userId: String,
        authChallenge: AuthChallenge,
        oldAuthChallenge: AuthChallenge?,
        requestTokenResponse: RequestTokenResponse,
        tokenType: TokenType,
        storeUrl: String
    ): Array<String?> {
        val tokenStr = gson.toJson(requestTokenResponse)
        val authChallengeStr = gson.toJson(authChallenge)
        return arrayOfNulls<String>(14).apply {
            // Example: a missing old challenge, or one whose realmTenant is empty, yields "" here
            // rather than null, so oldAuthDomain is always a string.
            this[6] = if (oldAuthChallenge != null && oldAuthChallenge.realmTenant.isNotEmpty())
                oldAuthChallenge.realmTenant else ""
            this[0] = authChallenge.realmTenant
            this[1] = authChallenge.realm
            this[5] = userId
            this[2] = authChallenge.serviceRootHint
            this[3] = authChallengeStr
            this[4] = tokenStr
            // Slot 7 holds the token type's code rather than its name; slots 9 and 10 are the
            // active-user and active-store flags.
            this[7] = tokenType.code
            this[8] = storeUrl
            this[9] = "1"
            this[10] = "1"
        };
    }

    // Expects a row built by toOidcTokenRow
    fun toAccountValues(columns: Array<String?>?): ContentValues? {
        if (columns == null) {
            return null
        }
        val values = ContentValues()
        values.put("userId", columns[0])
        values.put("storeUrl", columns[5])
        values.put("isActiveUser", columns[6])
        values.put("isActiveStore", columns[7])
        values.put("authDomain", columns[3])
        values.put("clientId", columns[1])
        values.put("scope", columns[2])
        values.put("data", columns[4])
        values.put("extra1", columns[8])
        return values;
    }

    fun toStoreValues(columns: Array<String?>?): ContentValues? {
        if (columns == null) {
            return null
        }
        val values = ContentValues()
        // Reads indices 0 to 9, so the row must hold at least ten entries; here column 1 is
        // storeUrl and column 3 is authDomain, an order unlike the challenge row.
        values.put("userId", columns[0])
        values.put("oldAuthDomain", columns[4])
        values.put("authDomain", columns[3])
        values.put("displayName", columns[2])
        values.put("storeUrl", columns[1])
        values.put("isActiveStore", columns[6])
        values.put("isActiveUser", columns[5])
        values.put("extra1", columns[7])
        values.put("extra2", columns[8])
        values.put("extra3", columns[9])
        return values;
    }

    fun toActiveStoreValues(columns: Array<String?>?): ContentValues? {
        if (columns == null) return null
        val values = ContentValues()
        // Only isActiveStore is put, so the result holds a single column.
        values.put("isActiveStore", columns[0])
        return values
    }
}
