/*
 * Fetches a DSAuth token and hands the outcome back as one synchronous result.
 * requestTokenFromResponse fills the shared tokenData from the challenge request, sends the
 * request token call on a background scheduler and then blocks in awaitLatch. handleResponse sorts
 * the reply into one of three cases: an authenticate response that opens a login page, a token
 * that is parsed and saved, or an unexpected type. Each outcome is written to tokenResult before
 * fallbackToSsp is called. In the login case, onStoreUrl, onStoreUrlError or onError finishes the
 * flow later, reading the cookie and authenticate data that handleResponse left in tokenData.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import androidx.annotation.VisibleForTesting
import com.pelvaro.authmanagerlite.authtoken.AuthRequestFactory
import com.pelvaro.authmanagerlite.authtoken.TokenNetworkDataSourceBase
import com.pelvaro.authmanagerlite.authtoken.contracts.SessionListener
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.common.AuthEvents
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseType
import com.pelvaro.authmanagerlite.common.logging.Event
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.customtab.AuthRedirectHelper
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.data.model.PrimaryTokenContext
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.parser.ExplicitFormsAuthResponseParser
import com.pelvaro.authmanagerlite.data.parser.RequestTokenChoicesParser
import com.pelvaro.authmanagerlite.data.parser.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.ApiClient
import com.pelvaro.authmanagerlite.network.contracts.HttpCookieProviderHolder
import com.pelvaro.authmanagerlite.sso.TokenJobScheduler
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.observers.DisposableCompletableObserver
import java.net.URI
import okhttp3.RequestBody
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Call
import retrofit2.Response

/**
 * Handles the DSAuth flow for an auth challenge. The server answers the request token call either with
 * a request token response, which is parsed and saved, or with an authenticate response. In that case the
 * login flow is started in a webview and continues once the store URL callback delivers the token.
 */
class DsAuthTokenProvider : TokenNetworkDataSourceBase(), TokenVerifier {
    private val logTag = "PrimaryAthenaNetworkDataSource"
    /**
     * The repository is injected under the "primaryDBHelper" qualifier, and only saveToken uses
     * it.
     */
    private val dbOperationHelper: TokenRepository by inject(named("primaryDBHelper"))
    private val networkTokenProvider: ApiClient by inject()
    private val citrixAuthWebViewSchemeProvider: AuthRedirectHelper by inject()
    private val saveTokenToTrustedAppsHelper: TokenJobScheduler by inject()
    private val dsAuthUtil: AuthRequestFactory by inject()
    private val logger: Logger2 by inject()
    /**
     * This mutable state is shared by the request and the webview legs. handleResponse stores the
     * authenticate response and cookie in it, and onStoreUrl and getAuthUrl read them back later.
     */
    val tokenData = PrimaryTokenContext()
    /**
     * requestTokenFromResponse emits this value once the latch is released, so every path that
     * ends the flow must set it first.
     */
    private var tokenResult: Result<RequestTokenResponse>? = null
    private val cookieJarProviderWrapper: HttpCookieProviderHolder by inject()
    private val webUrlLogoff: SessionListener by inject()

    override fun requestTokenFromResponse(
        requestParamInternal: RequestParamInternal,
        response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {
        // The latch is reset before any async work starts, so the awaitLatch below waits for this
        // request.
        resetLatch()
        Completable.create {
            tokenData.userInfo = requestParamInternal.userInfo
            tokenData.authChallenge = requestParamInternal.authChallenge
            // The choices are parsed from the error body. If that body is null, `!!` throws inside
            // Completable.create, and RxJava routes the exception to onError below.
            tokenData.authChoiceResponse = RequestTokenChoicesParser(response.errorBody()?.string()!!).parse()
            tokenData.storeUrl = requestParamInternal.storeUrl
            tokenData.oldAuthChallenge = requestParamInternal.oldAuthChallenge
            val reqBody: RequestBody = dsAuthUtil.buildRequestTokenBody(requestParamInternal.authChallenge)
            // The cookie URI is set to the same location that the request token call is about to
            // hit.
            cookieJarProviderWrapper.applyCookieUri(URI(tokenData.authChoiceResponse!!.location))
            val call: Call<String> = networkTokenProvider.service.requestToken(
                tokenData.authChoiceResponse!!.location,
                reqBody
            )
            // The prompt flag is passed on so that handleResponse can cancel instead of starting a
            // login page.
            executeCall(call, requestParamInternal.showAuthPrompt)
        }
            .subscribeOn(scheduler)
            .subscribe(object : DisposableCompletableObserver() {
                // Nothing happens here because success is reported through tokenResult, which
                // handleResponse sets.
                override fun onComplete() {}
                override fun onError(e: Throwable) {
                    tokenResult = Result.Failure(e)
                    logger.logError(logTag, "!@ Exception while getting token ${e.message}")
                    fallbackToSsp()
                }
            })
        // This blocks the calling thread. Whatever tokenResult holds at release time is emitted,
        // and that can be null if no path assigned it.
        awaitLatch()
        return Observable.just(tokenResult)
    }

    override fun requestTokenWithState(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        accessToken: String
    ): Observable<Result<RequestTokenResponse>> {
        // DSAuth has no stateful variant, so this always throws.
        throw UnsupportedOperationException()
    }

    fun saveToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        dbOperationHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    @VisibleForTesting
    override fun onStoreUrl(data: String) {
        // This is the second leg, which runs after the login page returns data. It needs the
        // authenticate response and cookie stored by handleResponse, and `!!` throws if either is
        // missing.
        logger.logWarning(logTag, "!@ DSAuth login flow success, fetched ott from webview/chrome tabs...")

        val requestBody: RequestBody = dsAuthUtil.buildWebViewRequestBody(data)
        // The postBack path is resolved against the choices location. If authChoiceResponse is
        // null, a null string reaches the URI constructor.
        val uri: String = dsAuthUtil.buildUrl(
            URI(tokenData.authChoiceResponse?.location),
            tokenData.authenticateResponse!!.postBack
        )

        // The flag is true here because a prompt has already been shown to the user.
        executeCall(
            networkTokenProvider.service
                .requestTokenWithCookie(tokenData.cookie!!, uri, requestBody),
            true
        )
    }

    override fun onStoreUrlError(error: Throwable) {
        // A login page error is recorded as Cancelled rather than Failure.
        tokenResult = Result.Cancelled(error)
        fallbackToSsp()
    }

    override fun handleResponse(responseBody: Response<String>, showAuthPrompt: Boolean) {
        // A when expression picks the result. The authenticate check runs first, then the request
        // token check, and anything else counts as unexpected.
        tokenResult = when {
            dsAuthUtil.isAuthenticateResponse(responseBody) -> {
                logger.logWarning(logTag, "!@ authenticate response. Processing explicit forms starts...")
                try {
                    // When the caller has forbidden a prompt, the request is cancelled without
                    // parsing the body.
                    if (!showAuthPrompt) {
                        Result.Cancelled(AMLException("Consumer asked not to show auth prompt, cancelling request..."))
                    } else {
                        // The login page only starts when recovery is allowed. Otherwise the
                        // result asks the caller to retry once in the foreground.
                        if (isBackgroundRecoveryNeeded()) {
                            tokenData.authenticateResponse = ExplicitFormsAuthResponseParser(responseBody.body()!!).parse()
                            // The raw set-cookie header is kept, and onStoreUrl sends it back on
                            // the post-back call.
                            tokenData.cookie = responseBody.headers()["set-cookie"]

                            logger.logWarning(logTag, "!@ is cookie null ${tokenData.cookie == null}")
                            logger.logWarning(logTag, "!@ Triggering DSAuth login flow...")

                            // startAuth takes the store URL, and the login page URL itself comes
                            // from getAuthUrl, which reads the authenticate response parsed just
                            // above.
                            startAuth(tokenData.storeUrl!!)

                            // Returning early skips fallbackToSsp and leaves tokenResult
                            // untouched. The flow stays open until onStoreUrl, onStoreUrlError or
                            // onError reports the login outcome.
                            return
                        } else {
                            Result.CancelledAppInBackground(
                                AMLException("Application in background, retry when in foreground...")
                            )
                        }
                    }
                } catch (e: AMLException) {
                    logger.logError(logTag, "!@ Caught exception during authenticate response ${e.message}")
                    Result.Failure(e)
                }
            }
            dsAuthUtil.isRequestTokenResponse(responseBody) -> {
                logger.logWarning(logTag, "!@ request token response. processing token...")
                try {
                    // Only AMLException is caught in this block, so a missing userInfo, challenge,
                    // store URL or body throws NullPointerException out of handleResponse.
                    val userInfo = tokenData.userInfo!!
                    val authChallenge = tokenData.authChallenge!!
                    val storeUrl = tokenData.storeUrl!!
                    val tokenResponse = RequestTokenResponseParser(
                        responseBody.body()!!,
                        authChallenge.serviceRootHint
                    ).parse()

                    // The result is assigned inside `also` because the `return` below bypasses the
                    // assignment made by the when expression.
                    Result.Success(tokenResponse).also {
                        tokenResult = it
                        // The service root hint becomes the URL of the rebuilt request parameters
                        // that are used as the save key.
                        val url = citrix.java.net.URL.createObject(authChallenge.serviceRootHint)

                        saveToken(
                            RequestParamInternal(
                                url,
                                tokenData.storeUrl!!,
                                authChallenge,
                                userInfo,
                                tokenData.oldAuthChallenge
                            ), tokenResponse
                        )

                        // A separate save is scheduled alongside the local repository write, and
                        // it carries the same challenge and token.
                        saveTokenToTrustedAppsHelper.scheduleDsAuthSave(
                            userInfo, authChallenge,
                            storeUrl, tokenData.oldAuthChallenge, tokenResponse
                        )

                        amlClientDependency.onEvent(EventConstant.ONLINE_AUTH_SUCCEEDED)

                        // Returning here keeps fallbackToSsp from running a second time at the end
                        // of the method.
                        fallbackToSsp()
                        return
                    }
                } catch (e: AMLException) {
                    logger.logError(logTag, "!@ Caught exception during request token response ${e.message}")
                    Result.Failure(e)
                }
            }
            else -> {
                logger.logError(logTag, "!@ Unexpected response type...")
                // The content-type header is put into the message to show which type of reply
                // arrived.
                Result.Failure(
                    UnexpectedResponseType(
                        "Unexpected response header type... ${responseBody.headers()["content-type"]}"
                    )
                )
            }
        }
        // This is reached by the cancelled, background, failure and unexpected branches, but not
        // by the two branches that return.
        fallbackToSsp()
    }

    /**
     * The token is not checked here. The method ends the web session, sends a destroy token
     * request synchronously on the caller's thread, logs the HTTP code and returns true whatever
     * that code is.
     */
    override fun isTokenValid(requestTokenResponse: RequestTokenResponse, storeUrl: String): Boolean {
        val jsonToken = requestTokenResponse.token

        logOffWeb(requestTokenResponse.webLogoffUrl)
        // A null serviceHintUrl throws NullPointerException before the request is sent.
        val uri = requestTokenResponse.serviceHintUrl!!
        val reqBody = dsAuthUtil.buildDestroyTokenBody(jsonToken)

        logger.logWarning(logTag, "!@ Sending DSAuth logout request with auth header length ${jsonToken.length}")

        val response = networkTokenProvider.service.destroyToken(
            uri, reqBody,
            dsAuthUtil.toCitrixAuthHeader(jsonToken)
        ).execute()
        logger.logWarning(logTag, "logout from server response ${response.code()}")
        return true
    }

    override fun isSignatureValid(token: String, storeUrl: String): Boolean {
        // Signature checks are not supported for DSAuth, so this always throws.
        throw UnsupportedOperationException()
    }

    override fun onError(throwable: Throwable) {
        logger.logError(logTag, "!@ DSAuth login flow failed with error: $throwable")
        // A login page failure ends the flow with Failure, in the same way as the onError handler
        // in requestTokenFromResponse.
        tokenResult = Result.Failure(throwable)
        fallbackToSsp()
    }

    override fun getResultClass(): Class<out Event<String>> {
        return AuthEvents.EventDSAuthTokenFetchSuccess::class.java
    }

    override fun onResponseError(throwable: Throwable) {
        // Unlike the other error hooks, this one only records the failure and does not call
        // fallbackToSsp.
        tokenResult = Result.Failure(throwable)
    }

    override fun getThrowableResultClass(): Class<out Event<Throwable>> {
        return AuthEvents.EventDSAuthTokenFetchFailure::class.java
    }

    override fun getAuthUrl(): String {
        // This only works after handleResponse has parsed an authenticate response, and otherwise
        // `!!` throws.
        return citrixAuthWebViewSchemeProvider.buildWebViewUrl(
            tokenData.authenticateResponse!!.webViewStartUrl
        )
    }

    override fun getAuthParams(): AuthType {
        return AuthType.DSAUTH
    }

    private fun logOffWeb(url: String?) {
        // A null or empty URL skips the web log off and only logs an error, and the server-side
        // destroy call still runs afterwards.
        if (!url.isNullOrEmpty()) {
            webUrlLogoff.onSessionEnded(url)
        } else {
            logger.logError(logTag, "!@ web log off not happening as weblogOff url is empty...")
        }
    }
}
