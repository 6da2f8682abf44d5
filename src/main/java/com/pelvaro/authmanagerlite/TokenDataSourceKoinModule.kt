package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.accesstokendb.AccessTokenDbDataSource
import com.pelvaro.authmanagerlite.accesstokendb.OAuthTokenNetworkDataSource
import com.pelvaro.authmanagerlite.accesstokendb.OidcPrimaryIpcDataSource
import com.pelvaro.authmanagerlite.token.repository.TokenRepository
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module for the token data sources.
 * All of them share the TokenRepository type, so each is registered under its own name.
 */

object TokenDataSourceKoinModule {
    val koinModule: Module = module {
        // Each factory returns a new instance per lookup. Callers must pass the exact qualifier
        // string; an unqualified TokenRepository lookup matches none of these.
        factory<TokenRepository>(named("oAuthTokenNetworkDataSourceName")) {
            OAuthTokenNetworkDataSource()
        }

        factory<TokenRepository>(named("oAuthTokenDbDataSourceName")) {
            AccessTokenDbDataSource()
        }
        factory<TokenRepository>(named("oAuthTokenIPCDataSourceName")) {
            OidcPrimaryIpcDataSource()
        }
    }
}
