/*
 * Koin definition lambda creating a new SecondaryTokenRepository, which CoreModule binds as the
 * TokenRepository qualified secondaryDbHelper.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.datasource.SecondaryTokenRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SecondaryDbHelperDefinition : Function2<Scope, DefinitionParameters, SecondaryTokenRepository> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): SecondaryTokenRepository = SecondaryTokenRepository()
}
