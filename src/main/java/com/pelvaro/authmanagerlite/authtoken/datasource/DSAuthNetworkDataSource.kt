/*
 * Obtains request tokens by following chains of authentication challenges, and fetches a service's
 * auth challenge through a plain HTTP probe. requestToken pushes the caller's request onto
 * authChallengeStack; resolveChallenge, handleChallenge and processResponse then recurse through
 * cached discovery, cached tokens, the token endpoints and the primary OIDC token service. Each
 * nested challenge pushes another request. Each token obtained is re-sent for the request popped
 * from the stack, and success is emitted once the stack is empty. failAndReset clears the stack
 * and the disposables before erroring, because both are instance state shared by every request on
 * this instance.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import citrix.java.net.URL
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.AuthRequestFactory
import com.pelvaro.authmanagerlite.authtoken.contracts.OidcTokenService
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRepository
import com.pelvaro.authmanagerlite.common.exceptions.InvalidTokenType
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedChallengeReason
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponse
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseType
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.InternalResponse
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.RequestType
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import com.pelvaro.authmanagerlite.data.parser.AuthChallengeParser
import com.pelvaro.authmanagerlite.data.parser.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.ApiClient
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody
import org.koin.core.qualifier.named
import retrofit2.Response
import java.util.HashMap
import java.util.Stack
import java.util.concurrent.atomic.AtomicInteger

/**
 * Dependencies are resolved lazily from the Koin root scope. The two named qualifiers select
 * specific bindings of IAMLClientDependency and TokenRepository.
 */
internal class DSAuthNetworkDataSource : AMLKoinComponent, TokenDataSource {
    private val logger by getKoin().rootScope.inject<Logger2>()
    companion object {
        // These live in the companion, so one lock and one counter are shared by every instance.
        // The lock serialises the 300-response branch of processResponse.
        private val lock = Object()
        // reset to 0 when the user cancels the login
        val cancelCounter = AtomicInteger()
    }

    private val logTag = "DSAuthNetworkDataSource"

    private val networkTokenProvider by getKoin().rootScope.inject<ApiClient>()
    private val dsAuthUtils by getKoin().rootScope.inject<AuthRequestFactory>()

    private val dsAuthPrimaryTokenRepository by getKoin().rootScope.inject<OidcTokenService>()
    private val amClientDependency by getKoin().rootScope.inject<IAMLClientDependency>(named("amlClientDependencyWrapper"))
    /**
     * Local store checked for discovery results and tokens before going to the network, and
     * updated with configs and tokens as they are learned.
     */
    private val dbOperationHelper by getKoin().rootScope.inject<TokenRepository>(named("secondaryDbHelper"))

    private val authenticateHeader = "WWW-Authenticate"
    private val disposables = CompositeDisposable()
    /**
     * Requests waiting for a token, with the innermost challenge on top and the caller's original
     * request at the bottom. As an instance field, it is shared by concurrent requestToken calls
     * on the same instance.
     */
    val authChallengeStack = Stack<RequestParamInternal>()

    /**
     * Copies the Retrofit response into InternalResponse. executeRequest uses it for every method
     * except HEAD.
     */
    private fun wrapResponse(response: Response<ResponseBody>): InternalResponse {
        return InternalResponse(
                response.code(),
                response.headers(),
                response.raw(),
                response.body(),
                response.errorBody()
        )
    }

    //region Request Token
    override fun requestToken(requestParamsInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        // Nothing runs until subscription. The original request is pushed first so that it is the
        // last entry popped, and its token is the one saved and emitted. The network calls below
        // block through execute().
        return Observable.create { emitter ->
            authChallengeStack.push(requestParamsInternal)
            resolveChallenge(requestParamsInternal, emitter)
        }
    }

    /**
     * If discovery is cached for the challenge's locations, the network is skipped and the cached
     * challenge is handled directly. If the lookup errors for any reason, a token request is
     * posted to those locations and its response drives the next step.
     */
    private fun resolveChallenge(requestParamsInternal: RequestParamInternal, emitter: Emitter<Result<RequestTokenResponse>>) {
        val authChallenge = requestParamsInternal.authChallenge
        disposables.add(dbOperationHelper.fetchDiscovery(authChallenge.locations).subscribe({
            handleChallenge(requestParamsInternal, it, emitter)
        }, {
            try {
                val requestBody = dsAuthUtils.buildRequestTokenBody(authChallenge)
                val response = networkTokenProvider.service.requestToken(authChallenge.locations, requestBody).execute()
                processResponse(requestParamsInternal, response, emitter)
            } catch (e: Exception) {
                logger.logError(logTag, "!@ exception  in execute $e")
                failAndReset(emitter, e)
            }
        }))
    }

    /**
     * Dispatches on status: 200 carries a token, 300 needs the primary token service, and 401
     * carries a further challenge. Any other code, e.g. 403, ends the flow with
     * UnexpectedResponseCode.
     */
    fun processResponse(requestParamsInternal: RequestParamInternal, response: Response<String>, emitter: Emitter<Result<RequestTokenResponse>>) {
        logger.logInfo(logTag, "!@ processResponses : ${response.code()}")
        when (response.code()) {
            200 -> handleSuccess(requestParamsInternal ,response, emitter)
            300 -> {
                // The counter is raised before the check. The cancelled branch is therefore taken
                // only if the value is not positive when read under the lock.
                cancelCounter.incrementAndGet()
                synchronized(lock) {
                    if (cancelCounter.get()>0) {
                        handleHttp300Response(requestParamsInternal, response, emitter)
                    } else {
                        // This path completes normally with Result.Cancelled rather than erroring,
                        // and leaves disposables untouched.
                        authChallengeStack.clear()
                        emitter.onNext(Result.Cancelled(LoginCancelledByUser("Login cancelled by user...")))
                        emitter.onComplete()

                    }
                }
            }

            401 -> handleHttp401Response(requestParamsInternal, response, emitter)
            else -> failAndReset(emitter, UnexpectedResponseCode(response.code()))
        }
    }

    private fun handleChallenge(
            requestParamsInternal: RequestParamInternal,
            authChallenge: AuthChallenge,
            emitter: Emitter<Result<RequestTokenResponse>>
    ) {
        // The challenge's serviceRootHint becomes the service URL of the nested request. The
        // nested request keeps the caller's storeUrl, userInfo and showAuthPrompt.
        val newUrl = URL.createObject(authChallenge.serviceRootHint)
        val reqParam = RequestParamInternal(newUrl,requestParamsInternal.storeUrl, authChallenge,requestParamsInternal.userInfo,showAuthPrompt = requestParamsInternal.showAuthPrompt)
        when (authChallenge.reasonCode) {
            // Reason 0 tries a cached token for the nested request first. reqParam has not been
            // pushed yet, so a cached token is applied to the request already on top of the stack.
            // Only Result.Success is acted on.
            0 -> {
                disposables.add(dbOperationHelper.requestToken(reqParam).subscribe({
                    if (it is Result.Success) {
                        logger.logWarning(logTag, "!@ fetched token from cache for realm ${authChallenge.realm} ")
                        resolveFromStack(emitter, it.data)
                    }

                }, {
                    // With no cached token, the nested request is pushed before recursing. Its own
                    // token, once fetched, is then popped and sent for it.
                    if (it is NoDataError) {
                        authChallengeStack.push(reqParam)
                        resolveChallenge(reqParam, emitter)
                    } else failAndReset(emitter, it)
                }))
            }
            // Reason 1 discards any stored token for the nested request before resolving its
            // challenge anew.
            1 -> {
                authChallengeStack.push(reqParam)
                dbOperationHelper.deleteToken(reqParam)
                resolveChallenge(reqParam, emitter)
            }
            else -> failAndReset(emitter, UnexpectedChallengeReason("Unexpected challenge reason ${authChallenge.reason}"))
        }
    }

    /**
     * Re-sends the waiting request to its challenge's locations, with the fetched token turned
     * into the auth header. The response goes back through processResponse, which may produce yet
     * another challenge. Exceptions from building or sending end the flow through failAndReset.
     */
    private fun resolveAfterTokenFetch(
            requestParamsInternal: RequestParamInternal,
            emitter: Emitter<Result<RequestTokenResponse>>,
            t: RequestTokenResponse
    ) {

        try {
            val authChallenge = requestParamsInternal.authChallenge
            logger.logWarning(logTag, "!@ onTokenFetchResponse, resolve for realm  ${authChallenge.realm} ")
            val requestBody = dsAuthUtils.buildRequestTokenBody(authChallenge)
            logger.logWarning(logTag, "!@ Sending DSAuth post resolve request with auth header length ${t.token.length}")
            val response = networkTokenProvider.service.requestChoices(dsAuthUtils.toCitrixAuthHeader(t.token), authChallenge.locations, requestBody).execute()
            processResponse(requestParamsInternal,response, emitter)
        } catch (exception: Exception) {
            failAndReset(emitter, exception)
        }
    }

    /**
     * Stack order pairs each token with the request that was pushed just before its fetch began.
     */
    private fun resolveFromStack(emitter: Emitter<Result<RequestTokenResponse>>, t: RequestTokenResponse) {
        val requestParamsInternal = authChallengeStack.pop()
        resolveAfterTokenFetch(requestParamsInternal, emitter, t)
    }

    /**
     * Common error exit. Clearing the stack keeps stale waiting requests from being popped by a
     * later requestToken call on this instance.
     */
    private fun failAndReset(
            emitter: Emitter<Result<RequestTokenResponse>>,
            e: Throwable
    ) {
        authChallengeStack.clear()
        // clear() disposes the current lookups but keeps the container usable for later
        // requests on this instance.
        disposables.clear()
        emitter.onError(e)
    }

    /**
     * Sends tokenRequest synchronously, using the method named by its requestType. A missing
     * header map becomes an empty one.
     */
    private fun executeRequest(tokenRequest: TokenRequestParams): InternalResponse {

        // without a request body the service's default body argument is used
        val response = when (tokenRequest.requestType) {
            // HEAD returns early with a null body, since an HTTP HEAD response carries none.
            RequestType.HEAD -> {
                return networkTokenProvider.service.headRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap ?: HashMap())
                        .execute()
                        .run { InternalResponse(code(),headers(),raw(),null,errorBody()) }
            }

            RequestType.GET -> networkTokenProvider.service.getRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap ?: HashMap())
            // POST, PUT and PATCH pass the body only when one is present.
            RequestType.POST -> if (tokenRequest.requestBody == null) networkTokenProvider.service.postRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap
                    ?: HashMap()) else networkTokenProvider.service.postRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap
                    ?: HashMap(), body = tokenRequest.requestBody)
            RequestType.PUT -> if (tokenRequest.requestBody == null) networkTokenProvider.service.putRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap
                    ?: HashMap()) else networkTokenProvider.service.putRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap
                    ?: HashMap(), body = tokenRequest.requestBody)
            RequestType.DELETE -> networkTokenProvider.service.deleteRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap ?: HashMap())
            RequestType.OPTIONS -> networkTokenProvider.service.optionsRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap
                    ?: HashMap())
            RequestType.PATCH -> if (tokenRequest.requestBody == null) networkTokenProvider.service.patchRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap
                    ?: HashMap()) else networkTokenProvider.service.patchRequest(URL.toString(tokenRequest.url), tokenRequest.headersMap
                    ?: HashMap(), body = tokenRequest.requestBody)
        }


        return wrapResponse(response.execute())
    }

    /**
     * A 200 is accepted only if dsAuthUtils recognises it as a request-token response. Its body is
     * then parsed relative to the challenge's serviceRootHint. Either failure case reaches
     * failAndReset with the error chosen here.
     */
    private fun handleSuccess(requestParamsInternal: RequestParamInternal, response: Response<String>, emitter: Emitter<Result<RequestTokenResponse>>) {
        val tokenError = if (dsAuthUtils.isRequestTokenResponse(response)) {
            val parser = RequestTokenResponseParser(response.body().toString(), requestParamsInternal.authChallenge.serviceRootHint)
            val token = parser.parse()
            if (token.isTokenValid()) {
                // An empty stack means this token answers the caller's original request, so it is
                // saved and emitted. Clearing disposables afterwards drops the finished lookups.
                if (authChallengeStack.isEmpty()) {
                    dbOperationHelper.saveToken(requestParamsInternal, token)
                    emitter.onNext(Result.Success(token))
                    emitter.onComplete()
                    disposables.clear()
                    return
                }
                // Requests still waiting means this token belongs to the nested challenge. It is
                // handed to the request popped next.
                resolveFromStack(emitter, token)
                return
            } else {
                // The invalid token is removed from the store so a later cache lookup does not
                // return it again.
                dbOperationHelper.deleteToken(requestParamsInternal)

                InvalidTokenType("Fetched invalid token...")
            }

        } else UnexpectedResponseType("Response is not requesttokenresponse, type is : ${response.headers()["content-type"]}")

        failAndReset(emitter, tokenError)
    }

    /**
     * A cached token for the request resolves the waiting request directly. Otherwise the primary
     * token service is asked, together with the 300 response and the OIDC configuration for the
     * store.
     */
    private fun handleHttp300Response(requestParamsInternal: RequestParamInternal, response: Response<String>, emitter: Emitter<Result<RequestTokenResponse>>) {
        logger.logWarning(logTag, "!@ onHttp300Response...")

        // Only Result.Success from the cache is acted on. A NoDataError falls through to the
        // primary token service, and any other error fails the flow.
        disposables.add(dbOperationHelper.requestToken(requestParamsInternal).subscribe({
            if (it is Result.Success) {
                resolveFromStack(emitter, it.data)
            }

        }, {
            if (it is NoDataError) {
                try {
                   // The top challenge belongs to the request waiting for this token. Peeking
                   // an empty stack throws EmptyStackException, which the catch below turns into
                   // onError.
                   val newRequest =  RequestParamInternal(requestParamsInternal.serviceUrl, requestParamsInternal.storeUrl, authChallengeStack.peek().authChallenge, requestParamsInternal.userInfo,requestParamsInternal.oldAuthChallenge,showAuthPrompt = requestParamsInternal.showAuthPrompt)
                    val choice = amClientDependency.getOIDCConfiguration(requestParamsInternal.storeUrl)
                    // blockingLast waits on the current thread for the primary service's final
                    // result. The interactive login therefore finishes before this callback
                    // returns.
                    val result = dsAuthPrimaryTokenRepository.requestTokenWithConfig(newRequest,response, choice).blockingLast()
                    when (result) {
                        is Result.Success -> {
                            logger.logWarning(logTag, "!@ Token Success from primary token service....")
                            val tokenResponse = result.data
                            resolveFromStack(emitter, tokenResponse)
                        }
                        is Result.Cancelled -> {
                            // Cancellation is delivered as a value followed by onComplete, not as
                            // onError. Disposables are left as they are.
                            cancelCounter.set(0)
                            authChallengeStack.clear()
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        else -> {
                            // Any other result is passed through the same way, as a value.
                            // Subscribers must therefore check the Result type rather than rely on
                            // onError.
                            logger.logWarning(logTag, "!@ Token Failure from primary token service $result")
                            authChallengeStack.clear()
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                    }
                } catch (exception: Exception) {
                    failAndReset(emitter, exception)
                }
            } else failAndReset(emitter, it)

        }))
    }


    /**
     * Turns the 401 into a challenge relative to the request's service URL and stores it under its
     * serviceRootHint. It is then handled exactly like a challenge found in the cache.
     */
    private fun handleHttp401Response(requestParamsInternal: RequestParamInternal, response: Response<String>, emitter: Emitter<Result<RequestTokenResponse>>) {
        val authParser = AuthChallengeParser()
        // If the header is missing, toString() yields the text "null", and that is what the parser
        // receives.
        val authHeaderValue = response.headers()[authenticateHeader].toString()
        val serviceUrl = URL.toString(requestParamsInternal.serviceUrl)
        val authChallenge = authParser.parse(authHeaderValue, serviceUrl)
        dbOperationHelper.saveConfig(UrlChallengeParamInternal(authChallenge.serviceRootHint, authChallenge))
        logger.logWarning(logTag, "!@ onHttp401Response token challenge reason ? ${authChallenge.reason}")
        handleChallenge(requestParamsInternal, authChallenge, emitter)
    }
    //endregion

    override fun fetchDiscovery(serviceUrl: String): Observable<AuthChallenge> {
        // This source implements only requestToken and requestDiscovery. The storage operations
        // below all throw.
        throw UnsupportedOperationException()
    }

    override fun saveConfig(urlChallengeParamInternal: UrlChallengeParamInternal) {
        throw UnsupportedOperationException()
    }

    override fun saveToken(requestParamsInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        throw UnsupportedOperationException()
    }

    override fun clearSession(storeUrl: String) {
        throw UnsupportedOperationException()
    }

    override fun deleteToken(requestParamsInternal: RequestParamInternal) {
        throw UnsupportedOperationException()
    }


    /**
     * Probes tokenRequest.url and treats a 401 as the expected outcome. Its WWW-Authenticate
     * header is parsed into the emitted AuthChallenge.
     */
    override fun requestDiscovery(tokenRequest: TokenRequestParams): Observable<AuthChallenge> {
        return Observable.create { emitter ->
            try {
                val response = executeRequest(tokenRequest)
                if (response.responseCode == 401) {
                    logger.logWarning(logTag, "!@ Auth Challenge found from network")
                    val authParser = AuthChallengeParser()
                    val authHeaderValue = response.headers[authenticateHeader].toString()
                    val serviceUrl = URL.toString(tokenRequest.url)
                    val authChallenge = authParser.parse(authHeaderValue, serviceUrl)
                    emitter.onNext(authChallenge)
                    emitter.onComplete()
                } else {
                    logger.logWarning(logTag, "!@ Error getting Auth Challenge from network, unexpected response")
                    // Any other status, e.g. 200, errors with UnexpectedResponse carrying the raw
                    // response and both bodies. tryOnError drops the error if the subscriber has
                    // already disposed, instead of passing it to RxJava's global handler.
                    emitter.tryOnError(UnexpectedResponse(response.rawResponse, response.responseBody, response.errorBody))
                }
            } catch (e: Exception) {
                logger.logWarning(logTag, "!@ Error getting Auth Challenge from network")
                emitter.tryOnError(e)
            }

        }
    }

}
