/*
 * Reads and updates stored user, auth-domain, token and SSO data for a store through the app's
 * TokenContentProvider URIs, using the ContentResolver and Context wrappers together with the
 * injected Android context. Most reads first call queryUserAuthIds to get the user auth ids marked
 * active for a store URL, then look up domain, OIDC or token rows by the first id. Token and OAuth
 * rows are kept as JSON and parsed with the injected Gson, while SSO rows are read column by
 * column and serialized back to JSON. Changing the active store writes locally and then hands the
 * same store URL to TokenJobScheduler.
 */
package com.pelvaro.authmanagerlite.userinfo.database

import android.content.ContentValues
import android.net.Uri
import android.provider.BaseColumns
import citrix.android.content.ContentResolver
import citrix.android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.PlaceholderBuilder
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.SSOTokens
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.sso.TokenJobScheduler
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage
import com.google.gson.Gson
import org.koin.core.inject

class UserInfoDbOperationHelperImpl : AMLKoinComponent, AuthStorage {
    companion object {}

    private val tag = "UserInfoDbOperationHelperImpl"

    /**
     * Koin injects this lazily, and it resolves on first use; this is the framework context that
     * each call passes to the static Context.getContentResolver wrapper.
     */
    private val context: android.content.Context by inject()
    private val logger: Logger2 by inject()

    private val gson: Gson by inject()
    /**
     * Builds the placeholder list for the IN clause in insertRecord, sized to the number of active
     * user auth ids.
     */
    private val tokenContentUtils: PlaceholderBuilder by inject()
    private val saveTokenToTrustedAppsHelper: TokenJobScheduler by inject()

    /**
     * Returns the userAuthId values of the store's rows whose isActiveUser flag matches, as
     * strings so they can go straight into selection arguments. The list is empty when nothing
     * matches or the query returns null.
     */
    private fun queryUserAuthIds(storeUrl: String, isActive: Boolean): ArrayList<String> {
        val list = ArrayList<String>()
        ContentResolver.query(
            Context.getContentResolver(context),
            TokenContentProvider.USER_INFO_URI,
            arrayOf("userAuthId"),
            "storeUrl =? AND isActiveUser =?",
            arrayOf(storeUrl, if (isActive) "1" else "0"),
            null,
        )?.use { cursor ->
            var userAuthId = 0
            while (cursor.moveToNext()) {
                // The projection holds only userAuthId, so column 0 is that id. It is read as an
                // int and turned back into text, so ids 4 and 7 give the list ["4", "7"].
                userAuthId = cursor.getInt(0)
                list.add(userAuthId.toString())
            }
        }
        return list
    }

    /**
     * The flag is stored as the text "1" or "0", the same form the selection arguments in this
     * class use for active flags.
     */
    private fun updateActiveStore(storeUrl: String, isActive: Boolean) {
        ContentResolver.update(
            Context.getContentResolver(context),
            TokenContentProvider.USER_INFO_UPDATE_ACTIVE_STORE_URI,
            ContentValues().apply { put("isActiveStore", if (isActive) "1" else "0") },
            "storeUrl =? ",
            arrayOf(storeUrl),
        )
    }

    /**
     * This only looks up an existing row and does not write one. It returns the int in column 0 of
     * the first matching row, or -1 when nothing matches.
     */
    override fun insertRecord(
        userId: String?,
        authDomain: String,
        storeUrl: String,
    ): Int {
        var userAuthId = -1

        val requiredUri: Uri
        val selectionCriteria: String
        val selectionArgs: Array<String>
        if (userId.isNullOrBlank()) {
            // Without a user id, match against the active user auth ids of the store
            val list = queryUserAuthIds(storeUrl, isActive = true)
            requiredUri = TokenContentProvider.USER_AUTH_DOMAIN_NO_USER_URI
            selectionCriteria =
                "authDomain =? AND ${BaseColumns._ID} IN (${tokenContentUtils.buildPlaceholders(
                    list.size,
                )})"
            // The order of the arguments has to follow the placeholders. authDomain fills the
            // first ?, then each active id fills one IN slot, so ids ["4", "7"] give [authDomain,
            // "4", "7"].
            selectionArgs = (listOf(authDomain) + list).toTypedArray()
        } else {
            requiredUri = TokenContentProvider.USER_AUTH_DOMAIN_URI
            selectionCriteria = "userId=? AND authDomain =?"
            selectionArgs = arrayOf(userId, authDomain)
        }

        ContentResolver.query(
            Context.getContentResolver(context),
            requiredUri,
            null,
            selectionCriteria,
            selectionArgs,
            null,
        ).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                logger.logWarning(tag, "!@ Found valid user in db ...")
                userAuthId = cursor.getInt(0)
            } else {
                logger.logWarning(tag, "!@ No user in db.")
            }
        }
        return userAuthId
    }

    /**
     * When several active-user, active-store rows come back, the loop keeps overwriting the value,
     * so the last row's first column is returned. It returns null when there are none.
     */
    override fun getSessionId(): String? {
        var activeStoreUrl: String? = null
        ContentResolver.query(
            Context.getContentResolver(context),
            TokenContentProvider.USER_INFO_GET_ACTIVE_STORE_URI,
            null,
            "isActiveUser =? AND isActiveStore =?",
            arrayOf("1", "1"),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                activeStoreUrl = cursor.getString(0)
            }
        }
        return activeStoreUrl
    }

    /**
     * The local update runs first, and only then is the same store URL scheduled for the job that
     * propagates the change.
     */
    override fun setSessionId(storeUrl: String) {
        updateActiveStore(storeUrl, true)
        saveTokenToTrustedAppsHelper.scheduleUpdateActiveStore(storeUrl)
    }

    override fun getRecordCount(): Int =
        ContentResolver.delete(Context.getContentResolver(context), TokenContentProvider.CLEAN_DATABASE_URI, null, null)

    override fun countRecords(storeUrl: String): Int {
        var count = 0
        val selectionArgs = arrayOf(storeUrl)
        if (storeUrl.isNotEmpty()) {
            count = ContentResolver.delete(Context.getContentResolver(context), TokenContentProvider.LOGOUT_URI, null, selectionArgs)
        }
        return count
    }

    override fun findRecord(
        storeUrl: String,
        oidcClientId: String,
        oidcScope: String,
    ): String? {
        var refreshToken: String? = null
        // Only the first active user auth id (list[0]) is used for the OIDC lookup. With no active
        // id, no query runs and null is returned.
        val list = queryUserAuthIds(storeUrl, true)

        if (list.size > 0) {
            ContentResolver.query(
                Context.getContentResolver(context),
                TokenContentProvider.OIDC_URI,
                null,
                "userAuthId=? AND scope=? AND clientId =?",
                arrayOf(list[0], oidcScope, oidcClientId),
                null,
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 holds the OAuthToken as JSON, and only its refresh token is
                    // returned to the caller.
                    val oAuthToken = gson.fromJson(cursor.getString(0), OAuthToken::class.java)
                    logger.logWarning(tag, "!@ Found valid refresh data in db ...")
                    refreshToken = oAuthToken.refreshToken
                } else {
                    logger.logWarning(tag, "!@ No data in db...")
                }
            }
        }
        return refreshToken
    }

    override fun deleteRecords(oldAuthDomain: String): Int {
        var count = 0

        val selectionArgs = arrayOf(oldAuthDomain)
        // An empty domain skips the delete, and the method reports 0 rows. Otherwise the provider
        // receives the old domain as the only selection argument, with no selection string.
        if (oldAuthDomain.isNotEmpty()) {
            count = ContentResolver.delete(Context.getContentResolver(context), TokenContentProvider.AUTH_DOMAIN_CHANGED_URI, null, selectionArgs)
        }
        return count
    }

    /**
     * These are the same active user auth id strings the lookups in this class use, in cursor
     * order.
     */
    override fun listKeys(storeUrl: String): ArrayList<String> {
        return queryUserAuthIds(storeUrl, isActive = true)
    }

    override fun getStoredValue(storeUrl: String): String? {
        val list = queryUserAuthIds(storeUrl, isActive = true)
        var authDomain: String? = null
        if (list.size > 0) {
            // The domain row is looked up by its _ID, taken from the first active user auth id.
            ContentResolver.query(
                Context.getContentResolver(context),
                TokenContentProvider.USER_AUTH_DOMAIN_URI,
                null,
                "${BaseColumns._ID} =? ",
                arrayOf(list[0]),
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // The column is found by name rather than by position, since the projection is
                    // null. If more than one row matches, the last one wins.
                    authDomain =
                        cursor.getString(cursor.getColumnIndex("authDomain"))
                }
            }
        }
        return authDomain
    }

    override fun getTokenResponse(storeUrl: String): RequestTokenResponse? {
        var oAuthToken: RequestTokenResponse? = null
        val list = queryUserAuthIds(storeUrl, isActive = true)

        if (list.size > 0) {
            ContentResolver.query(
                Context.getContentResolver(context),
                TokenContentProvider.TOKENS_URI,
                arrayOf("data", "service"),
                "userAuthId =? AND tokenType=?",
                arrayOf(list[0], TokenType.PRIMARY.code),
                null,
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val parsedTokenResponse =
                        gson.fromJson(cursor.getString(0), RequestTokenResponse::class.java)
                    val fetchedServiceUrl = cursor.getString(1)

                    logger.logWarning(
                        tag,
                        "!@ is parsedTokenResponse serviceUrl null ${parsedTokenResponse.serviceHintUrl == null}, serviceUrl from db null ? ${fetchedServiceUrl == null}",
                    )
                    // The stored service URL is used only as a fallback. If the parsed response
                    // has no serviceHintUrl and the service column is "x", a new response is built
                    // from both. If the column is null or empty, or the JSON already has a hint,
                    // the parsed response is used unchanged.
                    val response =
                        if (parsedTokenResponse.serviceHintUrl == null) {
                            if (fetchedServiceUrl.isNullOrEmpty()) parsedTokenResponse else RequestTokenResponse(parsedTokenResponse, fetchedServiceUrl)
                        } else {
                            parsedTokenResponse
                        }
                    // An expired token is logged and not returned, so callers get null just as
                    // they would when no row exists.
                    if (!response.isTokenValid()) {
                        logger.logWarning(tag, "!@ db token expired, invalidating cache for key ")
                    } else {
                        logger.logWarning(tag, "!@ Found valid token in db ...")
                        oAuthToken = response
                    }
                } else {
                    logger.logWarning(tag, "!@ No token in db...")
                }
            }
        }
        return oAuthToken
    }

    override fun getPreferenceValue(storeUrl: String): String? {
        var result: String? = null

        ContentResolver.query(
            Context.getContentResolver(context),
            TokenContentProvider.SSO_TOKENS_URI,
            null,
            "storeUrl",
            arrayOf(storeUrl),
            null,
        )?.use { cursor ->
            // The SSO tokens row is serialized to JSON only when all 11 columns are present
            if (cursor.columnCount == 11 && cursor.moveToFirst()) {
                // The column order 0 to 10 maps one-to-one onto the SSOTokens constructor
                // parameters, so the provider's projection order must match it.
                result =
                    gson.toJson(
                        SSOTokens(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getString(9),
                            cursor.getString(10),
                        ),
                    )
                logger.logWarning(tag, "!@ Got SSOTokens String from database")
            }
        }
        return result
    }
}
