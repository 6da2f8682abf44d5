/*
 * Fetches a primary token over the network using a bearer access token and settles the outcome.
 * requestTokenWithState wraps a blocking resolve call in an Observable, and processResponse turns
 * the HTTP reply into either one success or one error. A valid token is saved locally, scheduled
 * for trusted-app storage and reported as an event before it is emitted. isSignatureValid uses
 * OIDC discovery to find the store's revocation endpoint and sends the token there.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import androidx.annotation.VisibleForTesting
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.accesstokendb.OidcDiscoveryRepository
import com.pelvaro.authmanagerlite.authtoken.AuthRequestFactory
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.common.exceptions.TokenExpiredError
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OidcEndpointParams
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.parser.RequestTokenResponseParser
import com.pelvaro.authmanagerlite.network.ApiClient
import com.pelvaro.authmanagerlite.sso.TokenJobScheduler
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response

internal class PrimaryOidcDataSource : AMLKoinComponent, TokenVerifier{

    private val logTag = "PrimaryOidcNwDataSource"
    private val logger : Logger2 by inject()

    private val dbOperationHelper: TokenRepository by inject(named("primaryDBHelper"))

    private val dsAuthUtils: AuthRequestFactory by inject()

    private val networkTokenProvider: ApiClient by inject()

    private val saveTokenToTrustedAppsHelper: TokenJobScheduler by inject()

    /**
     * Resolved with get at construction, unlike the lazy inject fields, so creating this class
     * fails at once if the named binding is absent.
     */
    private val clientDependency: IAMLClientDependency = get(named("amlClientDependencyWrapper"))

    /**
     * Runs on whichever thread subscribes to the Observable from requestTokenWithState, because
     * the network call below blocks.
     */
    private fun onTokenFetchResponse(requestParamInternal: RequestParamInternal,
                                     accessToken: String, emitter: ObservableEmitter<Result<RequestTokenResponse>>) {

        val authChallenge = requestParamInternal.authChallenge

        logger.logWarning(logTag, "!@ onTokenFetchResponse, resolve for realm  ${authChallenge.realm} ")

        val body = dsAuthUtils.buildRequestTokenBody(authChallenge)
        // Only the token's length is logged, never the token itself.
        logger.logWarning(logTag, "!@ Sending post resolve bearer request with auth header length ${accessToken.length}")

        // execute() is synchronous, and anything it throws escapes the Observable.create lambda,
        // which RxJava delivers to the subscriber as onError.
        val response = networkTokenProvider.service.resolveToken(dsAuthUtils.toBearerHeader(accessToken),
            authChallenge.serviceRootHint, body).execute()
        processResponse(requestParamInternal, response, emitter)
    }

    override fun requestTokenFromResponse(requestParamInternal: RequestParamInternal,
                                          response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {
        // Calling this variant always throws; callers must use requestTokenWithState.
        throw UnsupportedOperationException()
    }

    override fun requestTokenWithState(requestParamInternal: RequestParamInternal,
                                       response: Response<String>,
                                       accessToken: String
    ): Observable<Result<RequestTokenResponse>> {

        // The Observable is cold, so each subscription repeats the network request; the response
        // argument is ignored and only the access token is used.
        return Observable.create<Result<RequestTokenResponse>> { emitter ->
            onTokenFetchResponse(requestParamInternal, accessToken, emitter)
        }
    }

    fun storeToken(requestParamInternal: RequestParamInternal, requestTokenResponse : RequestTokenResponse) {
        dbOperationHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    @VisibleForTesting
    fun processResponse(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        emitter: ObservableEmitter<Result<RequestTokenResponse>>
    ) {
        logger.logWarning(logTag, "!@ processResponse response code ${response.code()}")
        // Defaults to an error carrying the status code, so a reply of 204 or 401 ends as
        // UnexpectedResponseCode.
        var exception:Throwable  = UnexpectedResponseCode(response.code());
        if (response.code() == 200) {
            val responseTokenParser = RequestTokenResponseParser(
                response.body().toString(),requestParamInternal.authChallenge.serviceRootHint)
            val requestTokenResponse = responseTokenParser.parse()
            // A 200 reply whose parsed token fails isTokenValid replaces the default error with
            // TokenExpiredError.
            if (requestTokenResponse.isTokenValid()) {
                // Saving happens before the success event and emission, so subscribers see the
                // token only after it is stored.
                storeToken(requestParamInternal, requestTokenResponse)

                saveTokenToTrustedAppsHelper.scheduleDsAuthSave(requestParamInternal.userInfo,requestParamInternal.authChallenge,
                    requestParamInternal.storeUrl, requestParamInternal.oldAuthChallenge,requestTokenResponse)

                clientDependency.onEvent(EventConstant.ONLINE_AUTH_SUCCEEDED)
                emitter.onNext(Result.Success(requestTokenResponse))
                emitter.onComplete()
                // The return skips the tryOnError below, keeping exactly one terminal signal per
                // request.
                return
            }
            exception = TokenExpiredError()
        }
        else {
            logger.logWarning(logTag, "!@ unexpected response code ${response.code()}")
        }
        // tryOnError returns false instead of routing to the global error handler when the
        // subscriber has already disposed.
        emitter.tryOnError(exception);
    }

    override fun isTokenValid(requestTokenResponse: RequestTokenResponse,storeUrl:String):Boolean {
        // Calling this always throws.
        throw UnsupportedOperationException()
    }

    // Revokes the token at the OIDC revocation endpoint of the store, if one is configured
    override fun isSignatureValid(token: String,storeUrl: String): Boolean {
        val config = clientDependency.getOIDCConfiguration(storeUrl)
        // With no OIDC configuration for the store, no revocation is attempted.
        if (config !== null) {

            val oidcEndpointParams = OidcEndpointParams(config.oauthDiscoveryEndpointUrl)
            // blockingLast waits for discovery to finish and throws if it errors or emits nothing.
            val endpoints = getKoin().get<OidcDiscoveryRepository>()
                .discover(oidcEndpointParams)
                .blockingLast()

            val params = dsAuthUtils.buildRevokeParams(token, config.athenaClientID)
            val httpResponse = networkTokenProvider.service.logoutFromOidc(endpoints.revocationEndpoint, params)
                .execute()
            logger.logWarning(logTag, "!@ logout from server ? ${httpResponse.code()}")
        }
        // Returns true whether or not a configuration existed and whatever status the revocation
        // returned.
        return true
    }

}
