/*
 * Binds three singletons by interface: DSAuthTokenRepository as TokenRequester,
 * PrimaryTokenRepository as OidcTokenService, and AuthTypeResolver as itself, so each lookup type
 * returns one shared instance.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.OidcTokenService
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRequester
import com.pelvaro.authmanagerlite.authtoken.datasource.DSAuthTokenRepository
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryTokenRepository
import org.koin.dsl.module

internal val LoggingModule = module {
    single<TokenRequester> {
        DSAuthTokenRepository()
    }

    single<OidcTokenService> {
        PrimaryTokenRepository()
    }

    single<AuthTypeResolver> {
        AuthTypeResolver()
    }
}
