/*
 * Stores and looks up auth challenges and tokens through a content provider. Auth challenges are
 * keyed by service URL; token responses are keyed by user row, service and realm. Challenges and
 * responses go in as Gson JSON, and token lookups and deletes first get the user row id from the
 * injected AuthStorage. Every lookup is a lazy Observable: it emits one value and completes, or
 * fails with NoDataError when nothing usable is stored. requestDiscovery can retry a missed exact
 * URL match with a prefix match on the URL without its query, and token lookups report their
 * outcome to the client dependency as events.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import android.content.ContentValues
import android.content.Context
import citrix.android.content.ContentResolver
import citrix.java.net.URL
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenDataSource
import com.pelvaro.authmanagerlite.common.PlaceholderBuilder
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.data.parser.AuthChallengeJsonParser
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.net.MalformedURLException

/**
 * Open class whose event hooks can be overridden, so subclasses can change how token outcomes are
 * reported without touching the storage logic.
 */
open class TokenDbDataSource : AMLKoinComponent,
    TokenDataSource {

    /**
     * All dependencies are injected lazily through the component, so nothing is resolved until
     * first use.
     */
    private val context: Context by inject()
    private val gson: Gson by inject()
    private val logger: Logger2 by inject()
    /**
     * The named qualifier selects the AuthStorage whose insertRecord supplies the row id that
     * token rows are filtered and deleted by as userAuthId.
     */
    private val userInfoDbOperationHelperImpl: AuthStorage by inject(named("userInfoDBHelperName"))
    private val tokenContentUtils: PlaceholderBuilder by inject()
    /**
     * Protected so subclasses overriding the event hooks can still raise events through the same
     * client dependency.
     */
    protected val amlClientDependecy: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))

    private val logTag = "DSAuthDBDataSource"

    override fun requestDiscovery(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        // The string form of the request URL is the key matched against the stored serviceUrl
        // column.
        val discUri = URL.toString(tokenRequest.url)
        return fetchDiscovery(discUri).onErrorResumeNext(Function<Throwable, ObservableSource<out AuthChallenge>> {
            // Only a NoDataError (no row, unparsable JSON or invalid challenge) triggers the
            // prefix-match fallback, and only when the request opts in; other errors pass through
            // unchanged.
            if (it is NoDataError && tokenRequest.useLikelyToken) {
                resolveAuthChallengeUsingLikelyApproach(discUri)
            } else {
                //propogate original exception to next level
                Observable.error(it)
            }
        })
    }

    override fun saveToken(
        requestParamsInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        // Each call inserts a new row and marks it as the active user and active store.
        val cv = ContentValues()
        val tokenJson = gson.toJson(requestTokenResponse)
        val authChallenge = requestParamsInternal.authChallenge
        // The full challenge is stored as JSON next to the separate realm and service columns that
        // requestToken and deleteToken filter on.
        val authChallengeJson = gson.toJson(authChallenge)
        cv.put("userId", requestParamsInternal.userInfo)
        cv.put("authDomain", requestParamsInternal.authChallenge.realmTenant)
        cv.put("storeUrl", requestParamsInternal.storeUrl)
        cv.put("isActiveUser", "1")
        cv.put("isActiveStore", "1")
        cv.put("service", authChallenge.serviceRootHint)
        cv.put(
            "oldAuthDomain",
            requestParamsInternal.oldAuthChallenge?.realmTenant
        )
        cv.put("tokenType", requestParamsInternal.tokenType.code)
        cv.put("realm", authChallenge.realm)
        cv.put("challenge", authChallengeJson)
        cv.put("data", tokenJson)
        val uri = ContentResolver.insert(
            citrix.android.content.Context.getContentResolver(context),
            TokenContentProvider.TOKENS_URI,
            cv
        )
        // The last path segment of the returned URI is only used for logging the saved row.
        val savedId = uri.lastPathSegment
        logger.logWarning(logTag, "!@ saved token for ${authChallenge.realm} path $savedId ")
    }

    override fun saveConfig(urlChallengeParamInternal: UrlChallengeParamInternal) {
        val cv = ContentValues()
        cv.put("serviceUrl", urlChallengeParamInternal.serviceUrl)
        val authChallengeJson = gson.toJson(urlChallengeParamInternal.authChallenge)
        cv.put("challenge", authChallengeJson)
        // If no resolver is available the insert is skipped and the log shows a null path instead
        // of throwing.
        val uri = citrix.android.content.Context.getContentResolver(context)
            ?.let { ContentResolver.insert(it, TokenContentProvider.URL_CHALLENGE_URI, cv) }
        val savedId = uri?.lastPathSegment
        logger.logWarning(logTag, "!@ saved authChallenge, path $savedId ")
    }

    override fun clearSession(storeUrl: String) {
        val uri = TokenContentProvider.TOKENS_URI
        // The keys returned for this store URL become the userAuthId values whose token rows are
        // removed.
        val listUserAuthId = userInfoDbOperationHelperImpl.listKeys(storeUrl)
        // The placeholder list is sized from the key count so it lines up with the argument array
        // built next.
        val userIdSelection = ("userAuthId IN ("
                + tokenContentUtils.buildPlaceholders(listUserAuthId.size) + ")")
        val arrSelectionUserId: Array<String> = listUserAuthId.toTypedArray()
        // With no keys the delete is skipped entirely, so an empty IN () clause is never sent.
        if (listUserAuthId.size > 0) {
            val deleted = ContentResolver.delete(
                citrix.android.content.Context.getContentResolver(context), uri,
                userIdSelection, arrSelectionUserId
            )
            logger.logWarning(logTag, "!@ discarded tokens for $storeUrl deleted rows $deleted ")
        } else {
            logger.logWarning(logTag, "!@ no valid entry found for  $storeUrl")
        }
    }

    /**
     * The query runs on each subscription, not when this method is called.
     */
    override fun fetchDiscovery(serviceUrl: String): Observable<AuthChallenge> {
        val selectionArgs = arrayOf(serviceUrl)
        return Observable.create { emitter ->
            val resultsClient = ContentResolver.query(
                citrix.android.content.Context.getContentResolver(context), TokenContentProvider.URL_CHALLENGE_URI,
                null, "serviceUrl = ? ", selectionArgs, null
            )
            // use closes the cursor after the block and also tolerates a null cursor, which falls
            // into the not-found branch.
            resultsClient.use {
                // Only the first matching row is read; its first column is parsed as the challenge
                // JSON.
                if (it?.moveToFirst() == true) {
                    try {
                        val jsonStr = it.getString(0)
                        val authChallenge = AuthChallengeJsonParser(jsonStr).parse()
                        logger.logWarning(logTag, "!@ Auth Challenge found in db")
                        emitter.onNext(authChallenge)
                        emitter.onComplete()
                    } catch (e: JsonSyntaxException) {
                        logger.logError(logTag, "!@ Parsing authchallenge from db failed")
                        // Parse and validation failures are reported as NoDataError, so
                        // requestDiscovery treats them like a missing row and may still try the
                        // fallback.
                        emitter.tryOnError(NoDataError())
                    } catch (ae: AuthChallengeException) {
                        logger.logError(logTag, "!@ Auth challenge not valid")
                        emitter.tryOnError(NoDataError())
                    }
                } else {
                    logger.logWarning(logTag, "!@ Auth Challenge not found in db")
                    emitter.tryOnError(NoDataError())
                }
            }

        }
    }

    /**
     * Finds the newest stored challenge whose serviceUrl starts with the given URL minus its query
     * string.
     */
    private fun resolveAuthChallengeUsingLikelyApproach(serviceUrl: String): Observable<AuthChallenge> {
        logger.logInfo(logTag, "Inside resolveAuthChallengeForUrlUsingLikelyApproach, Url : $serviceUrl")
        return Observable.create { emitter ->
            var sanitizedUrl: java.net.URL? = null
            try {
                // A malformed URL ends the stream with NoDataError and leaves sanitizedUrl null,
                // so the lookup below is skipped.
                sanitizedUrl = URL.createObject(serviceUrl)
            } catch (e: MalformedURLException) {
                logger.logWarning(logTag, "!@ Got MalformedURLException while making URL")
                emitter.tryOnError(NoDataError())
            }
            sanitizedUrl?.let { url ->
                val query = URL.getQuery(url)
                // A URL without a query string has already been looked up exactly by
                // fetchDiscovery, so the fallback gives up here.
                if (query == null) {
                    logger.logInfo(
                        logTag, "!@Returning NoDataError() from " +
                                "resolveAuthChallenge with likely approach as query NULL for  Url : $serviceUrl"
                    )
                    emitter.tryOnError(NoDataError())
                } else {
                    val protocol = URL.getProtocol(url)
                    val authority = URL.getAuthority(url)
                    val path = URL.getPath(url)
                    val baseUrl = path?.let {
                        "$protocol://$authority$it"
                    } ?: "$protocol://$authority"
                    // The trailing % makes the LIKE match any stored URL beginning with the base,
                    // including ones with other query strings.
                    val selectionArgs = arrayOf("$baseUrl%")
                    // Ordering by _id DESC makes the most recently inserted matching challenge the
                    // first row read.
                    val resultsClient = ContentResolver.query(
                        citrix.android.content.Context.getContentResolver(context), TokenContentProvider.URL_CHALLENGE_URI,
                        null, "serviceUrl LIKE ? ", selectionArgs, "_id DESC"
                    )
                    resultsClient.use {
                        if (it?.moveToFirst() == true) {
                            try {
                                val jsonStr = it.getString(0)
                                val authChallenge = AuthChallengeJsonParser(jsonStr).parse()
                                logger.logWarning(logTag, "!@Auth Challenge found in db using likely approach")
                                emitter.onNext(authChallenge)
                                emitter.onComplete()
                            } catch (e: JsonSyntaxException) {
                                logger.logError(
                                    logTag,
                                    "!@ Parsing authchallenge from db failed using likely approach"
                                )
                                emitter.tryOnError(NoDataError())
                            } catch (ae: AuthChallengeException) {
                                logger.logError(logTag, "!@ Auth challenge not valid using likely approach")
                                emitter.tryOnError(NoDataError())
                            }
                        } else {
                            logger.logWarning(logTag, "!@ Auth Challenge not found in db using likely approach")
                            emitter.tryOnError(NoDataError())
                        }
                    }
                }

            }
        }
    }

    override fun requestToken(requestParamsInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        // The user row lookup and token query run on subscription; the result is a single Success
        // or a NoDataError.
        return Observable.create { emitter ->
            //check whether user exist in db
            val authChallenge = requestParamsInternal.authChallenge
            // insertRecord yields the user row id used as userAuthId; -1 is treated as no user and
            // ends with NoDataError.
            val rowId =
                userInfoDbOperationHelperImpl.insertRecord(
                    requestParamsInternal.userInfo,
                    authChallenge.realmTenant,
                    requestParamsInternal.storeUrl
                )
            if (rowId != -1) {
                //query token with user info as selection args
                val selectionArgs = arrayOf(rowId.toString() + "", authChallenge.serviceRootHint, authChallenge.realm)
                val resultsClient = ContentResolver.query(
                    citrix.android.content.Context.getContentResolver(context), TokenContentProvider.TOKENS_URI,
                    null, "userAuthId=? AND service=? AND realm=?", selectionArgs, null
                )
                resultsClient.use {
                    if (it?.moveToFirst() == true) {
                        val jsonStr = it.getString(0)
                        // The stored JSON is read from the first column and turned back into the
                        // response type that saveToken serialized.
                        val response = gson.fromJson(jsonStr, RequestTokenResponse::class.java)
                        // An expired token is deleted and reported as missing, so the stale row is
                        // not returned on later lookups.
                        if (response.isTokenValid()) {
                            logger.logWarning(logTag, "!@ Found valid token in db ...")
                            // The obtained event fires after the value is emitted but before
                            // completion.
                            emitter.onNext(Result.Success(response))
                            //fire Event when valid Secondary Token is obtained
                            onSecondaryTokenObtained()
                            //notify completion
                            emitter.onComplete()

                        } else {
                            logger.logWarning(
                                logTag,
                                "!@ db token expired, invalidating cache for key ${authChallenge.realm} "
                            )
                            deleteToken(requestParamsInternal)
                            //fire Event when Secondary Token is not obtained ( expired )
                            onSecondaryTokenNotObtained()
                            emitter.tryOnError(NoDataError())
                        }

                    } else {
                        logger.logWarning(logTag, "!@ No token in db...")
                        //fire Event when Secondary Token is not obtained
                        onSecondaryTokenNotObtained()
                        emitter.tryOnError(NoDataError())
                    }
                }


            } else {
                logger.logWarning(logTag, "!@ No user associated in db...")
                //fire Event when Secondary Token is not obtained
                onSecondaryTokenNotObtained()
                emitter.tryOnError(NoDataError())
            }

        }
    }

    override fun deleteToken(requestParamsInternal: RequestParamInternal) {
        // Stays 0 when no user row id is available, so the log then reports zero deleted rows.
        var deleted = 0
        val authChallenge = requestParamsInternal.authChallenge
        // Resolves the user row the same way requestToken does, so the delete targets the same row
        // that the lookup read.
        val userInfoId =
            userInfoDbOperationHelperImpl.insertRecord(
                requestParamsInternal.userInfo,
                authChallenge.realmTenant,
                requestParamsInternal.storeUrl
            )
        if (userInfoId != -1) {
            val uri = TokenContentProvider.TOKENS_URI
            val selection = "userAuthId=? AND service=? AND realm=?"
            val selectionArgs = arrayOf(userInfoId.toString() + "", authChallenge.serviceRootHint, authChallenge.realm)
            deleted = ContentResolver.delete(
                citrix.android.content.Context.getContentResolver(context),
                uri,
                selection,
                selectionArgs
            )
        }
        logger.logWarning(logTag, "!@ discarded token for ${authChallenge.realm} deleted rows $deleted ")
    }

    /**
     * Raised on each failed token lookup: no user row, no stored token, or an expired one.
     */
    open fun onSecondaryTokenNotObtained() {
        this.amlClientDependecy.onEvent(EventConstant.SECONDARY_TOKEN_NOT_OBTAINED)
    }

    /**
     * Raised only when a stored, still-valid token is returned.
     */
    open fun onSecondaryTokenObtained() {
        this.amlClientDependecy.onEvent(EventConstant.SECONDARY_TOKEN_OBTAINED)
    }


}
