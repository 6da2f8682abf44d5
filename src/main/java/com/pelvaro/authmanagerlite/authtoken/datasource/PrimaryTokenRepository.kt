/*
 * Resolves a token result for a request by walking a fallback chain: the token database first,
 * then the IPC source, then either an OIDC exchange or the Athena network source. Each stage
 * attaches the next with onErrorResumeNext, so only an error moves the request down the chain. An
 * empty access token also diverts it to Athena. Collaborators are injected lazily through Koin by
 * qualifier name, while the Athena source is looked up on every call. A user cancellation travels
 * as an error from the access-token fetch and becomes a Cancelled result one level up.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.accesstokendb.OidcDiscoveryRepository
import com.pelvaro.authmanagerlite.accesstokendb.RefreshTokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.OidcTokenService
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRepository
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.data.model.OidcDiscoveryEndpoint
import com.pelvaro.authmanagerlite.data.model.OidcEndpointParams
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import io.reactivex.Observable
import io.reactivex.functions.Function
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Response

class PrimaryTokenRepository : AMLKoinComponent, OidcTokenService {

    private val logTag = "PrimaryTokenRepository"

    private val logger by inject<Logger2>()
    private val oAuthTokenRepository by inject<RefreshTokenRepository>()
    private val tokenDbDataSource by inject<TokenDataSource>(named("primaryDbDataSourceName"))
    private val oidcNetworkDataSource by inject<TokenVerifier>(named("primaryTokenOidcNwkDataSourceName"))
    private val ipcDataSource by inject<TokenVerifier>(named("primaryTokenIPCDataSourceName"))
    private val oidcDiscoveryEndpointRepository by inject<OidcDiscoveryRepository>()
    private val dbOperationHelper by inject<TokenRepository>(named("primaryDBHelper"))

    /**
     * Returns an empty string as the failure signal for everything except cancellation. Discovery
     * runs synchronously on the calling thread, so this call blocks until discovery completes.
     */
    fun getAccessToken2(requestParamInternal: RequestParamInternal, oidcConfiguration: OIDCConfiguration) : Observable<String> {
        val queryParamDiscovery = OidcEndpointParams(oidcEndpointUrl = oidcConfiguration.oauthDiscoveryEndpointUrl)
        try {
            val authChallenge = requestParamInternal.authChallenge

            val oidcDiscoveryEndpoint = oidcDiscoveryEndpointRepository.discover(queryParamDiscovery)
            // blockingLast waits for discovery to complete and takes its last emission. If nothing
            // is emitted it throws, and a wrong type fails the cast; both exceptions land in the
            // catch below and yield "".
            val oidcEndpoint  = oidcDiscoveryEndpoint.blockingLast() as OidcDiscoveryEndpoint
            logger.logWarning(logTag, "!@ oidcDiscoveryEndpoint url "+oidcConfiguration.oauthDiscoveryEndpointUrl + ", clientId: "+oidcConfiguration.athenaClientID)
            return oAuthTokenRepository.fetchAccessToken(TokenEndpointRefreshQueryParams(ctxAuthDomain = authChallenge.realmTenant, tokenEndpointUrl = oidcEndpoint.tokenEndpoint, userId = requestParamInternal.userInfo, storeUrl = requestParamInternal.storeUrl, oidcConfiguration = oidcConfiguration, showAuthPrompt = requestParamInternal.showAuthPrompt))
                    .onErrorResumeNext(Function { thrown ->
                        if (thrown is LoginCancelledByUser) {
                            // Cancellation stays an error so that requestTokenViaAccessToken can
                            // turn it into Cancelled instead of falling back to Athena.
                            Observable.error(thrown)
                        } else {
                        logger.logError(logTag, "!@ error getting access data " + thrown)
                            // Any other fetch error becomes "", which requestTokenViaAccessToken
                            // treats as the cue to use Athena.
                            Observable.just("")
                        }
                    })

        } catch (e: Exception) {
            logger.logError(logTag, "!@ error? "+e)
            // This catch only sees synchronous exceptions thrown while building the observable;
            // errors emitted later by the fetch are handled by onErrorResumeNext above.
            return Observable.just("")
        }

    }

    /**
     * The interface entry point simply starts the full chain at the database stage.
     */
    override fun requestTokenWithConfig(requestParamInternal: RequestParamInternal, response: Response<String>, configuration: OIDCConfiguration?): Observable<Result<RequestTokenResponse>> {
        return getTokenFromDb(requestParamInternal, response, configuration)
    }


    fun fetchOidcToken(requestParamInternal: RequestParamInternal, response: Response<String>, accessToken: String): Observable<Result<RequestTokenResponse>> {
        // Every error from the OIDC source is logged and replaced by the Athena request, so no
        // error escapes this stage from the OIDC side.
        return oidcNetworkDataSource.requestTokenWithState(requestParamInternal, response, accessToken)
                .onErrorResumeNext(Function { error ->
                    logger.logError(logTag, "!@ got error from oidcNwDataSource, proceed with athena... $error")
                    requestAthenaToken(requestParamInternal, response)
                })
    }

    override fun saveToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        dbOperationHelper.saveToken(requestParamInternal, requestTokenResponse)
    }

    fun requestTokenViaAccessToken(requestParamInternal: RequestParamInternal, response: Response<String>, oidcConfiguration: OIDCConfiguration): Observable<Result<RequestTokenResponse>> {
        return getAccessToken2(requestParamInternal, oidcConfiguration)
                .flatMap { accessToken ->
                    if (accessToken.isEmpty()) {
                        logger.logWarning(logTag, "!@ access data empty, fallback to dsauth...")
                        // Blocks whichever thread runs this flatMap for 400 ms before the Athena
                        // request is made.
                        Thread.sleep(400)
                        requestAthenaToken(requestParamInternal, response)
                    } else {
                        fetchOidcToken(requestParamInternal, response, accessToken)
                    }
                }
                .onErrorResumeNext(Function<Throwable, Observable<Result<RequestTokenResponse>>> { error ->
                    // A user cancellation becomes a Cancelled result instead of an error
                    if (error is LoginCancelledByUser) {
                        Observable.just(Result.Cancelled(error))
                    } else {
                        // Other errors, including any raised by the Athena source inside the
                        // flatMap, pass through unchanged.
                        Observable.error(error)
                    }
                })
    }

    // Tries the token database first, then IPC, then the OIDC or Athena network sources
    fun getTokenFromDb(requestParamInternal: RequestParamInternal, response: Response<String>, configuration: OIDCConfiguration?): Observable<Result<RequestTokenResponse>> {
        // Any database error is discarded, whatever its cause, and IPC is tried next. A successful
        // emission ends the chain here, even when it carries a non-success Result.
        return tokenDbDataSource.requestToken(requestParamInternal)
                .onErrorResumeNext(Function { error ->
                    getTokenFromIpc(requestParamInternal, response, configuration)
                })
    }

    fun getTokenFromIpc(requestParamInternal: RequestParamInternal, response: Response<String>, oidcConfiguration: OIDCConfiguration?): Observable<Result<RequestTokenResponse>> {
        return ipcDataSource.requestTokenFromResponse(requestParamInternal, response)
                .onErrorResumeNext(Function { error ->
                    logger.logError(logTag, "!@ error from ipc data source $error")
                    // Without a configuration there is no discovery URL, so the OIDC path cannot
                    // be taken and only Athena remains.
                    if (oidcConfiguration != null) {
                        logger.logWarning(logTag, "!@ oidc config not null, renew from oidc..")
                        requestTokenViaAccessToken(requestParamInternal, response, oidcConfiguration)
                    } else {
                        logger.logWarning(logTag, "!@ oidc config null, renew from athena...")
                        requestAthenaToken(requestParamInternal, response)
                    }
                })
    }

    private fun requestAthenaToken(requestParamInternal: RequestParamInternal, response: Response<String>): Observable<Result<RequestTokenResponse>> {
        // Resolved from Koin at call time rather than through a lazy field. Whether each call gets
        // a new instance depends on how that named binding is scoped.
        return  get<TokenVerifier>(named("primaryTokenAthenaNwkDataSourceName")).requestTokenFromResponse(requestParamInternal, response)
    }
}
