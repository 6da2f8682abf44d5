package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.parser.TimeParser
import org.koin.dsl.module

/**
 * Loaded by KoinModules.
 */
internal val ProviderModule = module {
    // single of it's a dep and you are always interested in getting the same instance at multiple places, here its lazy
    single<TimeParser> {
        TimeParser()
    }
}
