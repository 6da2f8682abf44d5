/*
 * Obtains an OIDC token from other trusted apps through an IPC content client, acting as a
 * TokenRepository whose only working operations are fetchToken and saveSession. fetchToken builds
 * a request from the refresh query params and tries each trusted package in the order the checker
 * returns them. It stops at the first non-null token. That token is passed to the injected
 * TokenCallback before it is emitted. The remaining repository methods throw
 * UnsupportedOperationException.
 */
package com.pelvaro.authmanagerlite.accesstokendb

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OidcRequestParamInternal
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.token.repository.TokenCallback
import com.pelvaro.authmanagerlite.token.repository.TokenRepository
import com.pelvaro.authmanagerlite.sso.SsoContentClient
import com.pelvaro.authmanagerlite.sso.TrustedAppChecker
import io.reactivex.Observable
import org.koin.core.inject

class OidcPrimaryIpcDataSource : AMLKoinComponent,
    TokenRepository {
    private val logTag = "OIDCPrimaryIPCDataSource"
    private val trustedAppsProvider: TrustedAppChecker by inject()
    private val logger: Logger2 by inject()
    private val ssoUtils: SsoContentClient by inject()
    private val context: Context by inject()
    private val dbOperationHelper: TokenCallback by inject()

    override fun fetchToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<OAuthToken> {
        logger.logWarning(logTag, "!@ triggering ipc data source...")
        // Nothing runs until subscription, and each subscriber repeats the whole IPC loop and the
        // save, because the emitter body is not cached.
        return Observable.create {
            var token: OAuthToken? = null
            // Ask each trusted app in turn until one returns a token
            for (trustedApp in trustedAppsProvider.getTrustedPackages(context)) {
                logger.logWarning(logTag, "!@ fetching from app $trustedApp")
                token = ssoUtils.fetchOidcToken(OidcRequestParamInternal(tokenEndpointRefreshQueryParams.userId,
                    tokenEndpointRefreshQueryParams.ctxAuthDomain,
                    tokenEndpointRefreshQueryParams.storeUrl,
                    tokenEndpointRefreshQueryParams.oidcConfiguration.scope,
                    tokenEndpointRefreshQueryParams.oidcConfiguration.athenaClientID),
                    trustedApp,
                    "v1/oidc")
                if (token != null) {
                    break
                }
            }
            if (token != null) {
                // Saving happens before onNext, so by the time a subscriber receives the token,
                // its session has already been handed to the TokenCallback.
                saveSession(OIDCDbDataParams(tokenEndpointRefreshQueryParams.userId,
                    tokenEndpointRefreshQueryParams.storeUrl,
                    tokenEndpointRefreshQueryParams.ctxAuthDomain,
                    tokenEndpointRefreshQueryParams.oidcConfiguration.athenaClientID,
                    tokenEndpointRefreshQueryParams.oidcConfiguration.scope,
                    token))
                it.onNext(token)
                it.onComplete()
            } else {
                // This branch runs when no package returned a token, including when the trusted
                // package list is empty. If the subscriber has already disposed, tryOnError drops
                // the error instead of raising it globally.
                it.tryOnError(NoDataError())
            }
        }
    }

    override fun saveSession(oidcDbParam: OIDCDbDataParams) {
        dbOperationHelper.onSession(oidcDbParam)
    }

    /**
     * Callers must route refresh, storage and validity checks elsewhere, because all three of
     * these overrides throw on every call.
     */
    override fun refreshAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        throw UnsupportedOperationException()
    }

    override fun saveAuthToken(storeUrl: String) {
        throw UnsupportedOperationException()
    }

    override fun isSessionValid(storeUrl: String): Boolean {
        throw UnsupportedOperationException()
    }
}
