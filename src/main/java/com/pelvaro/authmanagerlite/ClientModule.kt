package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenDataSource
import com.pelvaro.authmanagerlite.authtoken.datasource.DSAuthNetworkDataSource
import org.koin.core.qualifier.named
import org.koin.dsl.module

// A new network data source is created for each request of the named definition.
internal val ClientModule = module {
    // Lookups must use this exact qualifier. An unqualified TokenDataSource request does not match
    // this definition.
    factory<TokenDataSource>(named("secondaryTokenNwkDataSourceName")) {
        DSAuthNetworkDataSource()
    }
}
