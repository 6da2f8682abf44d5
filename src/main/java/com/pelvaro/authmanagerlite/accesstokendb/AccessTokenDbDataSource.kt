/*
 * Stores and reads OAuth tokens through the token content provider's OIDC URI, with rows keyed by
 * user-auth ids from the AuthStorage helper. saveSession serializes a token to JSON and inserts it
 * with user, domain, client and scope columns, and fetchToken looks a token back up for a user,
 * scope and client. saveAuthToken deletes, and isSessionValid counts, the rows for every user-auth
 * id that the helper lists under a store URL. All collaborators are injected lazily by Koin, so
 * the Koin graph must provide them before any method runs.
 */
package com.pelvaro.authmanagerlite.accesstokendb

import android.content.ContentValues
import android.content.Context

import citrix.android.content.ContentResolver

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.PlaceholderBuilder
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.token.repository.TokenRepository
import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage
import com.google.gson.Gson

import io.reactivex.Observable

import org.koin.core.inject
import org.koin.core.qualifier.named

class AccessTokenDbDataSource : TokenRepository, AMLKoinComponent {
    private val tag: String = "AccessTokenDbDataSource"
    private val context: Context by inject()
    private val gson: Gson by inject()
    private val logger: Logger2 by inject()
    /**
     * Resolved by the named qualifier, so a binding under exactly that name must exist or the
     * first access fails.
     */
    private val userInfoDbHelper: AuthStorage by inject(named("userInfoDBHelperName"))
    private val tokenContentUtils: PlaceholderBuilder by inject()

    override fun fetchToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        return queryToken(tokenEndpointRefreshQueryParams)
    }

    override fun refreshAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        // Refresh is not handled by this source; callers get an exception at call time rather than
        // an error from an Observable.
        throw UnsupportedOperationException()
    }

    override fun saveSession(oidcDbParam: OIDCDbDataParams){
        val initialValues = ContentValues()
        val tokenGson:String = gson.toJson(oidcDbParam.oAuthToken)
        initialValues.put("userId",oidcDbParam.userId)
        initialValues.put("authDomain",oidcDbParam.authDomain)
        // With an empty storeUrl the row is inserted with no store column and no active-user or
        // active-store flags.
        if(oidcDbParam.storeUrl.isNotEmpty()) {
            initialValues.put("storeUrl",oidcDbParam.storeUrl)
            initialValues.put("isActiveUser",1)
            initialValues.put("isActiveStore", 1)
        }
        initialValues.put("data",tokenGson)
        initialValues.put("clientId",oidcDbParam.clientId)
        initialValues.put("scope", oidcDbParam.scope)
        val uri = ContentResolver.insert(
            citrix.android.content.Context.getContentResolver(context),
            TokenContentProvider.OIDC_URI,
            initialValues
        )
        // The returned URI may be null, in which case the log shows a null path.
        val path = uri?.lastPathSegment
        // Only token lengths are logged, so token values stay out of the logs.
        val accessTokenLength: Int = oidcDbParam.oAuthToken.accessToken.length
        val refreshTokenLength: Int = oidcDbParam.oAuthToken.refreshToken.length
        logger.logWarning(tag, "!@ saved data for ${oidcDbParam.authDomain} path $path with size " + "a: ${accessTokenLength}, r: ${refreshTokenLength}")
    }


    /**
     * Despite the name, this deletes the stored token rows linked to the store URL rather than
     * saving anything.
     */
    override fun saveAuthToken(storeUrl: String) {
        val contentUri = TokenContentProvider.OIDC_URI

        val userAuthIds = userInfoDbHelper.listKeys(storeUrl)
        // One placeholder is built per id so the IN list pairs with whereArgs; for example, three
        // ids need three placeholders and three arguments.
        val where = "userAuthId IN (${tokenContentUtils.buildPlaceholders(userAuthIds.size)})"
        val whereArgs = userAuthIds.toTypedArray()
        // The clause is built even for zero ids but is only sent to the provider when at least one
        // id exists.
        if (userAuthIds.isNotEmpty()) {
            val deleteRecords = ContentResolver.delete(citrix.android.content.Context.getContentResolver(context),contentUri,where,whereArgs)
            logger.logWarning(tag, "!@ discarded tokens for $storeUrl deleted rows $deleteRecords in oidc ")
        } else {
            logger.logWarning(tag, "!@ no valid entry found for  $storeUrl in oidc")
        }
    }

    override fun isSessionValid(storeUrl: String): Boolean {
        val contentUri = TokenContentProvider.OIDC_URI

        val userAuthIds = userInfoDbHelper.listKeys(storeUrl)
        val where = "userAuthId IN (${tokenContentUtils.buildPlaceholders(userAuthIds.size)})"
        val whereArgs = userAuthIds.toTypedArray()
        var isSuccess = false
        if (userAuthIds.isNotEmpty()) {
            // use closes the cursor afterwards; a null cursor or zero rows both count as no valid
            // session.
            ContentResolver.query(citrix.android.content.Context.getContentResolver(context),contentUri,null,where,whereArgs,null).use{
                isSuccess = it != null && it.count > 0
            }
        } else {
            logger.logWarning(tag, "!@ no valid entry found for  $storeUrl in oidc")
        }
        return isSuccess
    }

    private fun queryToken(params: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        // The lookup runs on each subscription, not when this method is called.
        return Observable.create { emitter ->
            val userAuthId = userInfoDbHelper.insertRecord(params.userId, params.ctxAuthDomain, params.storeUrl)
            val query =  "userAuthId=? AND scope=? AND clientId =?"
            val queryArgs = arrayOf(userAuthId.toString(),
            params.oidcConfiguration.scope,
            params.oidcConfiguration.athenaClientID)
            ContentResolver.query(citrix.android.content.Context.getContentResolver(context), TokenContentProvider.OIDC_URI, null, query,queryArgs, null).use {
                if (it != null && it.moveToFirst()) {
                    // Column 0 of the provider's default projection is read as the token JSON.
                    val tokenGson = it.getString(0)
                    val oAuthToken = gson.fromJson(tokenGson, OAuthToken::class.java)
                    val accessTokenLength: Int = oAuthToken.accessToken.length
                    val refreshTokenLength: Int = oAuthToken.refreshToken.length
                    logger.logWarning(
                        tag,
                        "!@ Found data in db size: " + "a: ${accessTokenLength}, r: ${refreshTokenLength}"
                    )
                    // Only the first matching row is emitted, even if several rows match.
                    emitter.onNext(oAuthToken)
                    emitter.onComplete()
                } else {
                    logger.logWarning(tag, "!@ No data in db...")
                    // tryOnError reports NoDataError without throwing if the subscriber has
                    // already disposed.
                    emitter.tryOnError(NoDataError())
                }
            }
        }
    }
}
