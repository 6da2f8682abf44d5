/*
 * Declares the Koin module for the custom-tab sign-in parts. The launcher, the redirect helper and
 * the job scheduler are shared single instances, while the refresh-token repository and the app
 * state monitor are built fresh on every lookup.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.AuthResultCallback
import com.pelvaro.authmanagerlite.customtab.AuthRedirectHelper
import com.pelvaro.authmanagerlite.customtab.CustomTabAuthLauncher
import com.pelvaro.authmanagerlite.sso.TokenJobScheduler
import com.pelvaro.authmanagerlite.accesstokendb.RefreshTokenRepository
import org.koin.core.module.Module
import org.koin.dsl.module

object CustomTabKoinModule {
    val koinModule: Module = module {
        // Custom Tab related components
        single<AuthResultCallback> {
            // The launcher is bound only as AuthResultCallback, so it must be requested by that
            // interface type.
            CustomTabAuthLauncher()
        }

        // OAuth Redirect Helper
        single { AuthRedirectHelper() }

        single { TokenJobScheduler() }

        // A factory gives each injection its own repository, so callers share no state through it.
        factory<RefreshTokenRepository> { RefreshTokenRepository() }

        // App state monitor exposed through the AppStateProvider interface
        factory<AppStateProvider> { AppStateMonitor() }
    }
}
