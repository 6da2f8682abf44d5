/*
 * Resolves an OAuth access token by chaining three TokenRepository sources (db, IPC and network),
 * each looked up lazily from Koin by qualifier name. fetchAccessToken copies the tokens it finds
 * into the caller's TokenEndpointRefreshQueryParams. The network refresh later reads them back
 * from that same object, so those params carry state through the chain. The other methods save a
 * session to the db and check whether a usable one exists.
 */
package com.pelvaro.authmanagerlite.accesstokendb

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.oidc.TokenEndpointRefreshQueryParams
import com.pelvaro.authmanagerlite.token.repository.TokenRepository
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import org.koin.core.qualifier.named

class RefreshTokenRepository : AMLKoinComponent {
    private val tag = "RefreshTokenRepository"
    /**
     * Each dependency is resolved on first access, so a missing Koin definition or mismatched
     * qualifier fails only when that source is first used.
     */
    private val logger: Logger2 by lazy { getKoin().get() }
    private val networkDataSource: TokenRepository by lazy { getKoin().get(named("oAuthTokenNetworkDataSourceName")) }
    private val dbDataSource: TokenRepository by lazy { getKoin().get(named("oAuthTokenDbDataSourceName")) }
    private val ipcDataSource: TokenRepository by lazy { getKoin().get(named("oAuthTokenIPCDataSourceName")) }
    private val amClientDependency: IAMLClientDependency by lazy {
        getKoin().get(
            named("amlClientDependencyWrapper")
        )
    }

    // Reads the token from the db, falls back to IPC, and refreshes it over the network when it is no longer valid.
    fun fetchAccessToken(tokenEndpointRefreshQueryParams: TokenEndpointRefreshQueryParams): Observable<String> {
        logger.logWarning(tag, "!@ getAccessToken...")

        // This flag is set in map and read in the following switchMap. It is declared per call, so
        // separate fetches do not share it.
        var tokenValid = false

        return dbDataSource.fetchToken(tokenEndpointRefreshQueryParams)
            .onErrorResumeNext(Function<Throwable, ObservableSource<out OAuthToken>> { error ->
                if (error is NoDataError) {
                    ipcDataSource.fetchToken(tokenEndpointRefreshQueryParams)
                } else {
                    logger.logWarning(tag, "!@ Error from db while getting access token")
                    Observable.error(error)
                }
            })
            .map {
                // The run block ends with an assignment, so this map emits Unit. The token values
                // reach downstream through the mutated params, not through the stream.
                tokenEndpointRefreshQueryParams.run {
                    refreshToken = it.refreshToken
                    accessToken = it.accessToken
                    tokenValid = it.isValid()
                }
            }
            .switchMap {
                if (!tokenValid) {
                    logger.logWarning(tag, "!@ oauth token not valid, refreshing")
                    networkDataSource.refreshAccessToken(tokenEndpointRefreshQueryParams)
                } else {
                    tokenEndpointRefreshQueryParams.accessToken.let { token ->
                        logger.logWarning(tag, "!@ oauth token valid, using it ${token.length}")
                        Observable.just(token)
                    }
                }
            }
            .onErrorResumeNext(Function<Throwable, ObservableSource<out String>> { error ->
                if (error is NoDataError) {
                    networkDataSource.fetchToken(tokenEndpointRefreshQueryParams)
                        .switchMap { Observable.just(it.accessToken) }
                } else {
                    logger.logWarning(tag, "!@ Error from ipc/refreshing while getting access token")
                    Observable.error(error)
                }
            })
    }

    fun saveOidcDbParam(oidcDbParam: OIDCDbDataParams){
        dbDataSource.saveSession(oidcDbParam)
    }

    fun hasValidToken(storeUrl: String): Boolean{
        // Because && short-circuits, the db session check is skipped when no OIDC configuration is
        // known for the URL.
        return amClientDependency.getOIDCConfiguration(storeUrl) != null && dbDataSource.isSessionValid(storeUrl)
    }
}
