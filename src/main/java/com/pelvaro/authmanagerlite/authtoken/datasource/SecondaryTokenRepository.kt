/*
 * Implements the token repository by forwarding each call unchanged to the TokenDataSource that
 * Koin's root scope holds under the qualifier "secondaryDbDataSourceName". That source is resolved
 * lazily on first use, so the qualified binding must be registered before any method is called,
 * and a missing binding fails at that first call rather than at construction. Results, streams and
 * errors pass straight through.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRepository
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal
import io.reactivex.Observable
import org.koin.core.qualifier.named

/**
 * Open so a subclass can override any of the five forwarding methods; its only state is the lazily
 * resolved data source.
 */
internal open class SecondaryTokenRepository : AMLKoinComponent, TokenRepository {

    // Data source registered in Koin under the secondary DB qualifier
    private val dbDataSourceSecondary by lazy { getKoin().rootScope.get<TokenDataSource>(named("secondaryDbDataSourceName")) }

    override fun requestToken(requestParamInternal: RequestParamInternal): Observable<Result<RequestTokenResponse>> {
        return dbDataSourceSecondary.requestToken(requestParamInternal)
    }

    override fun fetchDiscovery(serviceUrl: String): Observable<AuthChallenge> {
        return dbDataSourceSecondary.fetchDiscovery(serviceUrl)
    }

    override fun saveToken(requestParamInternal: RequestParamInternal, requestTokenResponse: RequestTokenResponse) {
        dbDataSourceSecondary.saveToken(requestParamInternal, requestTokenResponse)
    }

    override fun saveConfig(urlChallengeParamInternal: UrlChallengeParamInternal) {
        dbDataSourceSecondary.saveConfig(urlChallengeParamInternal)
    }

    override fun deleteToken(requestParamInternal: RequestParamInternal) {
        dbDataSourceSecondary.deleteToken(requestParamInternal)
    }
}
