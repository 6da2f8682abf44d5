/*
 * Resolves an auth challenge for a token request and then gets a token from a local store or the
 * network, depending on the challenge's reason code. Both public entry points look up a database
 * and a network TokenDataSource from Koin and call resolveAuthChallenge, which tries the request's
 * challenge header, then the database, then network discovery. They then switchMap into
 * requestTokenForAuthChallenge, which chooses between the two sources. An UnexpectedResponse error
 * becomes an emitted FailureResponse; other errors pass through. All work is subscribed on the
 * injected "schedulerIO" scheduler.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import androidx.annotation.VisibleForTesting
import citrix.java.net.URL
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.AuthRequestFactory
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRequester
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.data.parser.AuthChallengeParser
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Scheduler
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named

class DSAuthTokenRepository : AMLKoinComponent, TokenRequester {

    private val TAG = "DSAuthTokenRepository"

    /**
     * Used by subscribeOn in both entry points and in the discovery fallback of
     * resolveAuthChallenge.
     */
    private val scheduler: Scheduler by inject(named("schedulerIO"))
    private val logger: Logger2 by inject()
    /**
     * Supplies the HTTP-scheme check and the HTTPS conversion applied to the service root hint in
     * requestToken.
     */
    private val dsAuthUtils: AuthRequestFactory by inject()

    /**
     * @param tokenRequest Token request parameters
     * @return Observable that emits Result with RequestTokenResponse OR AMLException
     */
    override fun requestToken(tokenRequest: TokenRequestParams): Observable<Result<RequestTokenResponse>> {
        // Both sources are resolved from Koin on every call rather than injected once, so each
        // request uses whatever instances the Koin definitions give at that moment.
        val networkDataSourceSecondary: TokenDataSource = get(named("secondaryTokenNwkDataSourceName"))
        val dbDataSourceSecondary: TokenDataSource = get(named("secondaryDbDataSourceName"))

        // Because this is switchMap, if resolveAuthChallenge emits another challenge, the token
        // request for the previous one is disposed. Only the newest is followed.
        return resolveAuthChallenge(dbDataSourceSecondary, networkDataSourceSecondary, tokenRequest).switchMap {
        //after resolving auth challenge, check whether a valid token is available in local token store
        var authChallenge = it

            // If service hint is not HTTPS URL, convert service hint to HTTPS URL
            if (dsAuthUtils.isHttpScheme(authChallenge.serviceRootHint)) {
                logger.logError(TAG, "!@ sanitizing service hint url " + authChallenge.serviceRootHint)
                // AuthChallenge is rebuilt rather than changed in place. Every field is copied
                // except the service root hint, which is replaced by its HTTPS form.
                authChallenge = AuthChallenge(
                    realm = authChallenge.realm,
                    reqtokentemplate = authChallenge.reqtokentemplate,
                    reason = authChallenge.reason,
                    locations = authChallenge.locations,
                    servicerootHint = dsAuthUtils.toHttpsUrl(serviceHintUrl = authChallenge.serviceRootHint)
                )
            }
            val requestParamInternal = RequestParamInternal(
                serviceUrl = tokenRequest.url,
                storeUrl = tokenRequest.storeUrl,
                authChallenge = authChallenge,
                userInfo = tokenRequest.userId,
                showAuthPrompt = tokenRequest.showAuthPrompt
            )
            // ignoreCache keeps its default of true here. Reason 0 therefore falls back to the
            // network when the database has no token, and reasons 1 to 3 always go to the network.
            requestTokenForAuthChallenge(
                requestParamInternal = requestParamInternal,
                dbDataSourceSecondary = dbDataSourceSecondary,
                networkDataSourceSecondary = networkDataSourceSecondary
            )
        }.onErrorResumeNext { error: Throwable ->
            UnexpectedResponseMapper.mapError(error)
        }.subscribeOn(scheduler)
    }

    /**
     * @param tokenRequest Token request parameters
     * @param forced When set to true, falls back to the backend if no usable token is in the local token store
     * @return Observable that emits Result with RequestTokenResponse OR AMLException
     */
    override fun requestTokenForced(tokenRequest: TokenRequestParams, forced: Boolean): Observable<Result<RequestTokenResponse>> {
        val networkDataSourceSecondary: TokenDataSource = get(named("secondaryTokenNwkDataSourceName"))
        val dbDataSourceSecondary: TokenDataSource = get(named("secondaryDbDataSourceName"))
        // Unlike requestToken, this path does not convert an HTTP service root hint to HTTPS. It
        // maps errors with UnexpectedResponseMapper2.
        logger.logWarning(TAG, "!@ requested token for store url "+tokenRequest.storeUrl+" for resource  "+tokenRequest.url)
        return resolveAuthChallenge(dbDataSourceSecondary, networkDataSourceSecondary, tokenRequest).switchMap {
            //after resolving auth challenge, request token for it
            val requestParamInternal = RequestParamInternal(
                serviceUrl = tokenRequest.url,
                storeUrl = tokenRequest.storeUrl,
                authChallenge = it,
                userInfo = tokenRequest.userId,
                showAuthPrompt = tokenRequest.showAuthPrompt
            )
            // forced becomes ignoreCache. With forced false, reason 0 returns only a database
            // token, and reasons 1 to 3 still discard tokens but then fail instead of using the
            // network.
            requestTokenForAuthChallenge(
                requestParamInternal = requestParamInternal,
                dbDataSourceSecondary = dbDataSourceSecondary,
                networkDataSourceSecondary = networkDataSourceSecondary,
                ignoreCache = forced
            )
        }.onErrorResumeNext { error: Throwable ->
            UnexpectedResponseMapper2.mapError(error)
        }.subscribeOn(scheduler)
    }

    /**
     * @param requestParamInternal Token request parameters
     * @param ignoreCache When set to true, falls back to the backend if no usable token is in the local token store
     * @return Observable that emits Result with RequestTokenResponse OR AMLException
     */
    @VisibleForTesting
    fun requestTokenForAuthChallenge(
        requestParamInternal: RequestParamInternal,
        dbDataSourceSecondary: TokenDataSource,
        networkDataSourceSecondary: TokenDataSource,
        ignoreCache: Boolean = true): Observable<Result<RequestTokenResponse>> {

        val authChallenge = requestParamInternal.authChallenge
        logger.logWarning(TAG, "  requestTokenForAuthChallenge for realm "+authChallenge.realm+" , "+authChallenge.reason+" ")

        // The branch is chosen by the numeric reasonCode, but the log and error messages use the
        // reason text. Example: reasonCode 0 with ignoreCache false and a database NoDataError
        // ends as AMLException("No token in db"). Any other database error is passed on unchanged.
        return when (authChallenge.reasonCode) {

            0 -> { // Try db; if not found try n/w
                dbDataSourceSecondary.requestToken(requestParamInternal).onErrorResumeNext { error: Throwable ->
                    if (ignoreCache && error is NoDataError) {
                        networkDataSourceSecondary.requestToken(requestParamInternal)
                    } else {
                        Observable.error(if (error is NoDataError) AMLException("No token in db") else error)
                    }
                }
            }

            1 -> { // Discard single access token, try n/w
                logger.logError(TAG, "!@ discarding token...")
                // deleteToken is called directly when this method runs, not when the returned
                // Observable is subscribed. It is called whether or not ignoreCache is set.
                dbDataSourceSecondary.deleteToken(requestParamInternal)
                if (ignoreCache) {
                    networkDataSourceSecondary.requestToken(requestParamInternal)
                } else {
                    Observable.error(AMLException("Discarding token from db"))
                }
            }

            // Reason codes 2 and 3 are handled the same way.
            2,
            3 -> { // Discard token family, try n/w
                logger.logError(TAG, "!@ discarding token family...")
                // The session is cleared by store URL, so every token stored for that store is
                // dropped, not just this one. Like deleteToken, this happens when the method runs.
                dbDataSourceSecondary.clearSession(requestParamInternal.storeUrl)
                if (ignoreCache) {
                    networkDataSourceSecondary.requestToken(requestParamInternal)
                } else {
                    Observable.error(AMLException("Discarding token family from db"))
                }
            }

            else -> Observable.error(UnexpectedChallengeReason("Unexpected challenge reason ${authChallenge.reason}"))
        }
    }

    /**
     * @param tokenRequest Token request parameters
     * @return The AuthChallenge taken from the request params, else from the local store, else from the network
     */
    @VisibleForTesting
    fun resolveAuthChallenge(
        dbDataSourceSecondary: TokenDataSource,
        networkDataSourceSecondary: TokenDataSource,
        tokenRequest: TokenRequestParams
    ): Observable<AuthChallenge> {

        // Any error from the params step, whether a missing or incomplete header or a parse
        // failure, moves on to database discovery. A database failure then moves on to network
        // discovery.
        return getAuthChallengeFromParams(
            tokenRequest
        ).onErrorResumeNext { error: Throwable ->
            dbDataSourceSecondary.requestDiscovery(tokenRequest)
                .onErrorResumeNext { dbError: Throwable ->
                    networkDataSourceSecondary.requestDiscovery(
                        tokenRequest
                    ).doOnNext { authChallenge ->
                        val s = URL.toString(tokenRequest.url)
                        // Each challenge found over the network is saved to the database under the
                        // string form of the request URL, so a later database discovery can find
                        // it without the network.
                        dbDataSourceSecondary.saveConfig(
                            UrlChallengeParamInternal(
                                serviceUrl = s,
                                authChallenge = authChallenge
                            )
                        )
                    }
                }
                .subscribeOn(scheduler)
        }
    }

    /**
     * @param tokenRequest Token request parameters
     * @return Observable that emits the AuthChallenge parsed from the request params, or an error
     */
    @VisibleForTesting
    fun getAuthChallengeFromParams(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {

        // Emits one challenge and completes, or ends with an error. tryOnError is used so that an
        // error arriving after disposal is dropped rather than sent to the global RxJava error
        // handler.
        return Observable.create<AuthChallenge> {
            try {
                val authChallengeString = tokenRequest.authChallengeHeaderString
                var authChallenge: AuthChallenge? = null

                // A missing header skips parsing, so authChallenge stays null and the next check
                // ends in NoDataError.
                if (null != authChallengeString) {
                    val authChallengeParser = AuthChallengeParser()
                    val webServerRequestUrl: String = URL.toString(tokenRequest.url)
                    authChallenge = authChallengeParser.parse(authChallengeString, webServerRequestUrl)
                }

                // A parsed challenge that is not complete is treated like a missing one. This lets
                // resolveAuthChallenge fall back to the stored or network challenge.
                if (null == authChallenge || !authChallenge.isComplete()) {
                    logger.logWarning(TAG, "!@ Could not find valid auth challenge from request params")
                    it.tryOnError(NoDataError())
                } else {
                    logger.logWarning(TAG, "!@ Auth Challenge found from request params")
                    it.onNext(authChallenge)
                    it.onComplete()
                }
            } catch (e: AMLException) {
                // Only AMLException is caught here. Any other throwable escapes the lambda, and
                // Observable.create delivers it as an error.
                logger.logError(TAG, "!@ Error parsing auth challenge " + e)
                it.tryOnError(e)
            }
        }
    }

    /**
     * Common error mapper
     */
    private object UnexpectedResponseMapper {
        /**
         * Turns an UnexpectedResponse into a normal FailureResponse emission carrying its
         * response, response body and error body. Subscribers receive a Result instead of an
         * onError. Every other error is re-emitted unchanged.
         */
        fun mapError(error: Throwable): ObservableSource<out Result<RequestTokenResponse>> {
            return if (error is UnexpectedResponse) Observable.just(
                Result.FailureResponse(
                    response = error.response,
                    responseBody = error.responseBody,
                    errorBody = error.errorBody
                )
            ) else Observable.error(error)
        }
    }

    /**
     * Same mapping as UnexpectedResponseMapper, but its return type is narrowed to
     * FailureResponse. requestTokenForced uses it.
     */
    private object UnexpectedResponseMapper2 {
        fun mapError(error: Throwable): ObservableSource<out Result.FailureResponse<RequestTokenResponse>> {
            return if (error is UnexpectedResponse) Observable.just(
                Result.FailureResponse(
                    response = error.response,
                    responseBody = error.responseBody,
                    errorBody = error.errorBody
                )
            ) else Observable.error(error)
        }
    }
}
