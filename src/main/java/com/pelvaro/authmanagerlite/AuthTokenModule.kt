/*
 * Registers token storage, token verifiers, callback URI parsing, cookie holding and logout
 * bindings into a Koin module passed in by the caller. The object is itself a function of Module,
 * so it is applied like a module block. Singles are built once per Koin container, and factories
 * build a new instance on each resolution.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.token.repository.TokenCallback
import com.pelvaro.authmanagerlite.accesstokendb.TokenStoreImpl
import com.pelvaro.authmanagerlite.authtoken.contracts.SessionListener
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.authtoken.datasource.DsAuthTokenProvider
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryIpcDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryOidcDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.WebLogout
import com.pelvaro.authmanagerlite.data.parser.AuthCallbackUriParser
import com.pelvaro.authmanagerlite.network.client.CookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.HttpCookieProviderHolder
import org.koin.core.module.Module
import org.koin.core.qualifier.named

// Here is where we add our own classes which we want Koin to take care of for us
object AuthTokenModule : (Module) -> Unit {
    override fun invoke(p1: Module) {
        with(p1) {
            // Single, so every caller shares one TokenCallback instance.
            single<TokenCallback> { TokenStoreImpl() }
            // Three factories bind the same TokenVerifier type, so each carries its own named
            // qualifier, and callers must give that name to pick an implementation.
            factory<TokenVerifier>(named("primaryTokenAthenaNwkDataSourceName")) { DsAuthTokenProvider() }
            factory<TokenVerifier>(named("primaryTokenOidcNwkDataSourceName")) { PrimaryOidcDataSource() }
            factory<TokenVerifier>(named("primaryTokenIPCDataSourceName")) { PrimaryIpcDataSource() }
            factory { AuthCallbackUriParser() }
            // Single, so all resolvers in the container share one cookie holder.
            single<HttpCookieProviderHolder> { CookieJarProviderWrapper() }
            factory<SessionListener> { WebLogout() }
        }
    }
}
