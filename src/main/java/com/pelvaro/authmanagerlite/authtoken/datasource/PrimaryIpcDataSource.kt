/*
 * Fetches a request token over IPC by asking each trusted package in turn through
 * SsoContentClient, then saves the first result into the TokenRepository bound under the
 * "primaryDBHelper" qualifier. requestTokenFromResponse returns an Observable built with
 * Observable.create, so the package lookup, the fetch and the save run only when it is subscribed.
 * The other verifier methods throw UnsupportedOperationException, so requestTokenFromResponse and
 * storeToken are the usable entry points.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.sso.SsoContentClient
import com.pelvaro.authmanagerlite.sso.TrustedAppChecker
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response

/**
 * Responsible for Fetching RequestToken from Secondary Apps and storing them in Primary App's db
 */
class PrimaryIpcDataSource: AMLKoinComponent, TokenVerifier {

    private val tag = "DSAuthPrimaryIPCDataSource"
    /**
     * Koin resolves each of these delegates lazily on first access, so the bindings must be
     * registered before the first use.
     */
    private val trustedAppsProvider: TrustedAppChecker by inject()
    private val logger: Logger2 by inject()
    private val ssoUtils: SsoContentClient by inject()
    private val context: Context by inject()
    /**
     * Picks the TokenRepository binding registered under the "primaryDBHelper" qualifier.
     */
    private val dbOperationHelper: TokenRepository by inject(named("primaryDBHelper"))

    override fun requestTokenFromResponse(
        requestParamInternal: RequestParamInternal,
        response: Response<String>
    ): Observable<Result<RequestTokenResponse>> {
        logger.logWarning(tag, "!@ triggering ipc data source...")
        return Observable.create { emitter ->
            var result : Result<RequestTokenResponse>? = null
            /* find and break at the first where not null */
            val trustedPackages = trustedAppsProvider.getTrustedPackages(context)
            // Packages are tried in the order getTrustedPackages returns them, and a null result
            // moves on to the next one. For packages [a, b, c], where a returns null and b returns
            // a result, c is never queried.
            for (pkg in trustedPackages) {
                logger.logWarning(tag, "!@ fetching from app $pkg")
                result = ssoUtils.fetchRequestToken(
                    requestParamInternal,
                    pkg,
                    "v1/token"
                )
                if (result != null) {
                    break
                }
            }
            // An empty package list, or null from every package, leaves result null, so the stream
            // ends with NoDataError.
            if (result != null) {
                // The token is saved before it is emitted, so subscribers receive it only after
                // saveToken has returned.
                storeToken(requestParamInternal, (result as Result.Success).data)
                emitter.onNext(result)
                emitter.onComplete()
            } else {
                // tryOnError delivers the error only while the subscriber is still attached,
                // instead of sending it to the global RxJava error handler after disposal.
                emitter.tryOnError(NoDataError())
            }
        }

    }

    override fun requestTokenWithState(
        requestParamInternal: RequestParamInternal,
        response: Response<String>,
        accessToken: String
    ): Observable<Result<RequestTokenResponse>> {
        throw UnsupportedOperationException()
    }

    /**
     * Passes straight to the primary repository and is also called by requestTokenFromResponse for
     * each token it emits.
     */
    fun storeToken(
        requestParamInternal: RequestParamInternal,
        requestTokenResponse: RequestTokenResponse
    ) {
        dbOperationHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    override fun isTokenValid(requestTokenResponse: RequestTokenResponse, storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }

    override fun isSignatureValid(token: String, storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }
}
