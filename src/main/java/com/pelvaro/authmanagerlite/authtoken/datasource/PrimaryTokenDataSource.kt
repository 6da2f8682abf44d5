/*
 * Provides primary token storage on top of SecondaryTokenRepository. Requests and deletions go
 * straight to the named primary database source. Saving marks the request PRIMARY, runs the
 * inherited save and then copies the token to the SSO store.
 */
package com.pelvaro.authmanagerlite.authtoken.datasource

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenDataSource
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.sso.SsoContentClient
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class PrimaryTokenDataSource : SecondaryTokenRepository() {

    // save the token to SSO store
    private val ssoUtils: SsoContentClient by inject()
    /**
     * Only requestToken and deleteToken use this source; saveToken goes through the superclass
     * instead.
     */
    private val dbDataSourcePrimary: TokenDataSource by inject(named("primaryDbDataSourceName"))

    override fun requestToken(requestParamInternal: RequestParamInternal)
        : Observable<Result<RequestTokenResponse>> {
        return dbDataSourcePrimary.requestToken(requestParamInternal)
    }

    override fun saveToken(requestParamInternal: RequestParamInternal,
                           requestTokenResponse: RequestTokenResponse) {
        // This changes the caller's request object, and it is set first so the inherited save
        // already sees it marked PRIMARY.
        requestParamInternal.tokenType = TokenType.PRIMARY
        super.saveToken(requestParamInternal,requestTokenResponse)
        // Runs only after the superclass save returns, so an exception there means the SSO copy is
        // never written.
        ssoUtils.saveSsoToken(requestParamInternal, requestTokenResponse)
    }

    override fun deleteToken(requestParamInternal: RequestParamInternal) {
        dbDataSourcePrimary.deleteToken(requestParamInternal)
    }
}
