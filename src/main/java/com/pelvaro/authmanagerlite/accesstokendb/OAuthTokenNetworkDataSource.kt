/*
 * Obtains OAuth tokens in two ways: refreshing with a refresh token through a form POST to the
 * token endpoint, or running an interactive OIDC authorization-code flow. On the refresh path,
 * refreshAccessToken wraps getRefreshedOAuthTokenInfo, which saves the new session and emits the
 * token. On the interactive path, fetchToken runs discovery and builds oidcTokenContext on the
 * base scheduler, starts auth and then blocks. The callback overrides (onStoreUrl, handleResponse,
 * onError, onStoreUrlError, onResponseError) write the outcome into refreshResult. After the wait
 * ends, getRefreshTokenObservable turns that result into an Observable, so oidcTokenContext must
 * exist before getAuthUrl or the code exchange run.
 */
package com.pelvaro.authmanagerlite.accesstokendb

import com.pelvaro.authmanagerlite.authtoken.TokenNetworkDataSourceBase
import com.pelvaro.authmanagerlite.common.AuthEvents
import com.pelvaro.authmanagerlite.common.logging.Event
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.data.model.ErrorBody
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OidcDiscoveryEndpoint
import com.pelvaro.authmanagerlite.data.model.OidcEndpointParams
import com.pelvaro.authmanagerlite.data.parser.AuthCallbackUriParser
import com.pelvaro.authmanagerlite.data.parser.OAuthTokenParser
import com.pelvaro.authmanagerlite.network.ApiClient
import com.pelvaro.authmanagerlite.oidc.AuthorizationUrlBuilder
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointExchangeCodeQueryParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.token.repository.TokenCallback
import com.pelvaro.authmanagerlite.token.repository.TokenRepository
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.inject
import retrofit2.Response

class OAuthTokenNetworkDataSource: TokenNetworkDataSourceBase(), TokenRepository {

    private val tag = "OAuthTokenNetworkDataSource"
    /**
     * Compared with the error field parsed from a 400 refresh response in isInvalidGrantError.
     */
    private val invalidGrantError = "invalid_grant"

    /**
     * Set only in fetchToken after discovery; onStoreUrl checks isInitialized, but getAuthUrl
     * reads it directly.
     */
    private lateinit var oidcTokenContext: AuthorizationUrlBuilder
    /**
     * Built in onStoreUrl from the callback code and oidcTokenContext; handleResponse needs it to
     * turn the parsed token into a stored session.
     */
    lateinit var accesTokenCodeExchangeParam: TokenEndpointExchangeCodeQueryParams
    /**
     * Shared outcome of the interactive flow, written by the callbacks and read once by
     * getRefreshTokenObservable; a null value falls to that method's else branch and becomes
     * NoDataError.
     */
    private var refreshResult: Result<OAuthToken>? = null

    private val networkProvider: ApiClient by inject()

    private val logger: Logger2 by inject()

    /**
     * Used by saveSession and saveAuthToken; handleResponse uses the separately injected
     * oidcDbHelper of the same type.
     */
    private val dbOperationHelper: TokenCallback by inject()

    private val oidcAuthorizeQueryParamParser: AuthCallbackUriParser by inject()

    private val oidcDiscoveryEndpointRepository: OidcDiscoveryRepository by inject()

    private val oidcDbHelper: TokenCallback by inject()

    protected val gson: Gson by inject()


    /**
     * Emits only the accessToken string of the refreshed token; errors from the refresh, such as
     * NoDataError on invalid_grant, pass through switchMap unchanged.
     */
    override fun refreshAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        logger.logWarning(tag, "!@ getAccessToken tokenEndpointRefreshQueryParams flow...")
        return getRefreshedOAuthTokenInfo(tokenEndpointRefreshQueryParams)
                .switchMap(AccessTokenMapper)
    }

    override fun fetchToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        // Prepares the OIDC flow on the base class's scheduler, then blocks until a result is set.
        resetLatch()
        Completable.create {
            val oidcConfiguration = tokenEndpointRefreshQueryParams.oidcConfiguration
            try {
                // Three outcomes: no prompt allowed gives Cancelled, prompt allowed but
                // isBackgroundRecoveryNeeded false gives CancelledAppInBackground, otherwise
                // discovery runs and auth starts.
                if(tokenEndpointRefreshQueryParams.showAuthPrompt) {
                    if (isBackgroundRecoveryNeeded()) {
                        val endpointParam =
                            OidcEndpointParams(oidcConfiguration.oauthDiscoveryEndpointUrl)
                        val specificEndpoint =
                            oidcDiscoveryEndpointRepository.discover(endpointParam)
                                .blockingLast() as OidcDiscoveryEndpoint
                        oidcTokenContext = AuthorizationUrlBuilder(
                            tokenEndpointRefreshQueryParams.ctxAuthDomain, tokenEndpointRefreshQueryParams.storeUrl,
                            tokenEndpointRefreshQueryParams.userId, oidcConfiguration, specificEndpoint
                        )
                        // Nothing is written to refreshResult on this branch here; it is left to
                        // the callback overrides below.
                        startAuth(tokenEndpointRefreshQueryParams.storeUrl)
                    } else {
                        val e = AMLException("Application in background, oidc flow cancelled....")
                        refreshResult = Result.CancelledAppInBackground(e)
                        fallbackToSsp()
                    }
                } else{
                    val e = AMLException("Consumer asked not to show auth prompt, cancelling request...")
                    refreshResult = Result.Cancelled(e)
                    fallbackToSsp()
                }
            } catch (e: RuntimeException) {
                logger.logError(tag, "!@ Caught exception while getting Refresh Token $e")
                refreshResult = Result.Failure(e)
                fallbackToSsp()
            }
        }.subscribeOn(scheduler).subscribe(object : DisposableCompletableObserver() {
            override fun onComplete() {}

            override fun onError(e: Throwable) {
                refreshResult = Result.Failure(e)
                logger.logError(tag, "Error in getting RefreshToken " + e.message)
                fallbackToSsp()
            }
        })

        // Only after the wait returns is refreshResult read, so the callbacks must have written it
        // before then.
        awaitLatch()

        return getRefreshTokenObservable()
    }

    override fun getResultClass(): Class<out Event<String>> = AuthEvents.EventOIDCCodeFetchSuccess::class.java

    override fun getThrowableResultClass(): Class<out Event<Throwable>> = AuthEvents.EventOIDCCodeFetchFailure::class.java

    /**
     * oidcTokenContext is lateinit, so calling this before fetchToken has built it throws
     * UninitializedPropertyAccessException.
     */
    override fun getAuthUrl(): String = oidcTokenContext.buildAuthorizationUrl()

    override fun getAuthParams(): AuthType = AuthType.OAUTH

    /**
     * Throws for every call; this source has no session check.
     */
    override fun isSessionValid(storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }

    /**
     * Records the failure but, unlike onError, does not call fallbackToSsp.
     */
    override fun onResponseError(throwable: Throwable) {
        refreshResult = Result.Failure(throwable)
    }

    override fun onError(throwable: Throwable) {
        logger.logError(tag, "!@ onOAuthRxBusFailure $throwable")
        refreshResult = Result.Failure(throwable)
        fallbackToSsp()
    }

    override fun saveSession(oidcDbParam: OIDCDbDataParams) {
        dbOperationHelper.onSession(oidcDbParam)
    }

    /**
     * Passes the store URL to the helper's onFailure; the refresh path calls this for every
     * non-200 response except a 400 carrying invalid_grant.
     */
    override fun saveAuthToken(storeUrl: String) {
        dbOperationHelper.onFailure(storeUrl)
    }

    /**
     * When the exchange params are missing, a Failure is stored but fallbackToSsp is not called,
     * unlike the success branch.
     */
    override fun handleResponse(responseBody: Response<String>, retryIfUnauthorized: Boolean) {
        logger.logWarning(tag, "!@ token generated successfully, saving...")
        if (::accesTokenCodeExchangeParam.isInitialized) {
            val token = OAuthTokenParser("${responseBody.body()}").parseValidated() as OAuthToken
            oidcDbHelper.onSession(accesTokenCodeExchangeParam.toTokenSession(token))
            refreshResult = Result.Success(token)
            fallbackToSsp()
        } else {
            refreshResult = Result.Failure(AMLException("Token params not initialized"))
        }
    }

    override fun onStoreUrl(data : String) {
        logger.logWarning(tag, "!@ OIDC flow success...")
        val authCallBackParams = oidcAuthorizeQueryParamParser.parse(data)

        // The callback's state must match the state held by the builder; otherwise no token
        // request is made. code!! throws if the callback carried no code.
        if (::oidcTokenContext.isInitialized && authCallBackParams.matchesState(oidcTokenContext.state)) {
                accesTokenCodeExchangeParam = TokenEndpointExchangeCodeQueryParams(
                        authCallBackParams.code!!, clientID = oidcTokenContext.clientId,
                        ctxAuthDomain = oidcTokenContext.authDomain,
                        codeVerifier = oidcTokenContext.codeVerifier,
                        tokenEndpointUrl = oidcTokenContext.oidcDiscoveryEndpoint.tokenEndpoint,
                        redirectUri = oidcTokenContext.redirectUri, storeUrl = oidcTokenContext.storeUrl,
                        userId = oidcTokenContext.userId, scope = oidcTokenContext.scope)

                // Posts the exchange parameters as a form to the token endpoint taken from the
                // discovery document.
                executeCall(networkProvider.service
                        .postForm(accesTokenCodeExchangeParam.tokenEndpointUrl,
                                accesTokenCodeExchangeParam.toMap()), responseParseNeeded = true)
        } else {
            refreshResult = Result.Failure(AMLException("oidc query params mismatched, can't generate token"))
            fallbackToSsp()
        }
    }

    /**
     * Stored as Cancelled, so getRefreshTokenObservable rethrows this original error instead of
     * replacing it with NoDataError.
     */
    override fun onStoreUrlError(error: Throwable) {
        logger.logWarning(tag, "!@ OIDC flow failed with error: $error")
        refreshResult = Result.Cancelled(error)
        fallbackToSsp()
    }

    /**
     * Stateless singleton shared by every refreshAccessToken call.
     */
    private object AccessTokenMapper : Function<OAuthToken, Observable<String>> {
        override fun apply(t: OAuthToken): Observable<String> {
            return Observable.just(t.accessToken)
        }
    }

    /**
     * Only Cancelled keeps its original throwable; Failure, FailureResponse,
     * CancelledAppInBackground and an unset result all surface as NoDataError, and only Success
     * emits a token.
     */
    private fun getRefreshTokenObservable(): Observable<OAuthToken> {
        val result = refreshResult
        return when (result) {
            is Result.Success -> {
                logger.logWarning(tag, "!@ Success in getting Refresh Token")
                Observable.just(result.data)
            }

            is Result.Failure -> {
                logger.logError(tag, "!@ Failure in getting Refresh Token ${result.throwable}")
                Observable.error(NoDataError())
            }

            is Result.FailureResponse -> {
                logger.logError(tag, "!@ FailureResponse in getting Refresh Token")
                Observable.error(NoDataError())
            }

            is Result.Cancelled -> {
                logger.logError(tag, "!@ Cancelled in getting Refresh Token ${result.throwable}")
                Observable.error(result.throwable)
            }
            is Result.CancelledAppInBackground -> {
                logger.logError(tag, "!@ CancelledAppInBackground in getting Refresh Token ${result.throwable}")
                Observable.error(NoDataError())
            }
            else -> {
                logger.logError(tag, "!@ Refresh token result didn't match anything")
                Observable.error(NoDataError())
            }
        }
    }

    /**
     * The request runs synchronously via execute() on the subscribing thread. For example, a 401
     * calls saveAuthToken and then fails with UnexpectedResponseCode(401), while a 400 with
     * invalid_grant fails with NoDataError and skips saveAuthToken.
     */
    private fun getRefreshedOAuthTokenInfo(tokenQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> =
            Observable.create { emitter ->
                try {
                    // Logs only the token lengths, never the token values.
                    logger.logWarning(tag, "!@ going to renew oauth token, existing token length, r: ${tokenQueryParams.refreshToken.length} a: ${tokenQueryParams.accessToken.length}")
                    val response = networkProvider.service
                            .postForm(tokenQueryParams.tokenEndpointUrl, tokenQueryParams.toMap())
                            .execute()
                    if (response.code() == 200) {
                        logger.logWarning(tag, "!@ OAuth token Refreshed")
                        val tokenInfo = OAuthTokenParser("${response.body()}").parseValidated() as OAuthToken
                        val dbParam = tokenQueryParams.toTokenSession(tokenInfo)
                        // The session is saved before the token is emitted, so subscribers see it
                        // only after it is stored.
                        saveSession(dbParam)
                        emitter.onNext(tokenInfo)
                        emitter.onComplete()
                    } else if (response.code() == 400) {
                        if (isInvalidGrantError(response.errorBody()?.string())) {
                            logger.logWarning(tag, "!@ 400 response with invalid_grant error, go to OIDC login")
                            // tryOnError keeps the error from being raised as undeliverable if the
                            // subscriber has already disposed.
                            emitter.tryOnError(NoDataError())
                            return@create
                        }
                        saveAuthToken(tokenQueryParams.storeUrl)
                        logger.logError(tag, "!@ Unexpected response type from server ${response.code()} ${response.errorBody()?.string()}")
                        emitter.tryOnError(UnexpectedResponseCode(response.code()))
                    } else {
                        saveAuthToken(tokenQueryParams.storeUrl)
                        logger.logError(tag, "!@ Unexpected response type from server ${response.code()} ${response.errorBody()?.string()}")
                        emitter.tryOnError(UnexpectedResponseCode(response.code()))
                    }
                } catch (e: AMLException) {
                    logger.logError(tag, "!@ Error parsing oidc discovery endpoints $e")
                    emitter.tryOnError(e)
                }
            }

    /**
     * Gson returns null for a null input string, so a missing error body gives false.
     */
    private fun isInvalidGrantError(responseString: String?): Boolean {
        val errorBody = gson.fromJson(responseString, ErrorBody::class.java)
        return errorBody?.error == invalidGrantError
    }
}
