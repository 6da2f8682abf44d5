/*
 * Koin definition function that ignores both the scope and the definition parameters and returns a
 * newly built PrimaryTokenDataSource.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryTokenDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The primary token repository, bound as "primaryDBHelper".
 */
internal object AuthTokenProviderDefinition : Function2<Scope, DefinitionParameters, PrimaryTokenDataSource> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): PrimaryTokenDataSource = PrimaryTokenDataSource()
}
