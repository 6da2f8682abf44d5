/*
 * Handles TokenCallback results. A new session is saved to the db source, and a save job is then
 * scheduled through TokenJobScheduler. A failure passes only the store URL to the db source's
 * saveAuthToken.
 */
package com.pelvaro.authmanagerlite.accesstokendb

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.token.repository.TokenCallback
import com.pelvaro.authmanagerlite.token.repository.TokenRepository
import com.pelvaro.authmanagerlite.sso.TokenJobScheduler
import org.koin.core.qualifier.named

class TokenStoreImpl : AMLKoinComponent, TokenCallback {
    private val dbDataSource: TokenRepository by lazy { getKoin().get(named("oAuthTokenDbDataSourceName")) }
    private val saveTokenToTrustedAppsHelper: TokenJobScheduler by lazy { getKoin().get() }

    override fun onSession(oidcDbParam: OIDCDbDataParams) {
        // The session is written to the db before the save job is scheduled.
        dbDataSource.saveSession(oidcDbParam)
        saveTokenToTrustedAppsHelper.scheduleSaveToken(oidcDbParam)
    }
    override fun onFailure(storeUrl: String) {
        dbDataSource.saveAuthToken(storeUrl)
    }
}
