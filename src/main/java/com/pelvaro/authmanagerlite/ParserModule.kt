/*
 * Provides one shared ConstantIds instance to every Koin lookup.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.ConstantIds
import org.koin.dsl.module

internal val ParserModule = module {
    single<ConstantIds> {
        ConstantIds()
    }
}
