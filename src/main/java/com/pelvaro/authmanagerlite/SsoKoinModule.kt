/*
 * Declares the Koin module for single-sign-on checks and crypto, all of them as single instances.
 * Every definition sets override = true, so it replaces an existing binding of the same type
 * instead of failing.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.SdkVersionChecker
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.scheduling.CommonLogger
import com.pelvaro.authmanagerlite.crypto2.CryptoProvider
import com.pelvaro.authmanagerlite.sso.AppCertHashGenerator
import com.pelvaro.authmanagerlite.sso.PackageNameResolver
import com.pelvaro.authmanagerlite.sso.TrustedAppChecker
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

object SsoKoinModule {
    val koinModule: Module = module {
        // createdAtStart builds this eagerly when Koin starts. The definition receives the scope
        // and the lookup parameters.
        single(createdAtStart = true, override = true) { PackageNameResolverDefinition(this, it) }
        single(override = true) { CryptoProviderDefinition(this, it) }
        single(override = true) { TrustedAppChecker() }
        single(override = true) { SdkVersionChecker() }
        // Bound as Logger2, so get<Logger2>() yields CommonLogger.
        single<Logger2>(override = true) { CommonLogger() }
        single(override = true) {
            AppCertHashGenerator()
        }
    }
}
