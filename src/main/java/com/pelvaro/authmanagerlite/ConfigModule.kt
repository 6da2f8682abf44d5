/*
 * Registers one shared AuthManager, created lazily on first Koin lookup.
 */
package com.pelvaro.authmanagerlite

import org.koin.dsl.module

internal val ConfigModule = module {
    single<AuthManager>{
        AuthManager()
    }
}
