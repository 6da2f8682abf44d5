/*
 * Koin definition lambda that creates a new TokenDbDataSource, which CoreModule binds as the
 * TokenDataSource named secondaryDbDataSourceName.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.datasource.TokenDbDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SecondaryDbSourceDefinition : Function2<Scope, DefinitionParameters, TokenDbDataSource> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): TokenDbDataSource = TokenDbDataSource()
}
