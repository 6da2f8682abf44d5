/*
 * Koin definition lambda that creates a fresh AuthRequestFactory, taking nothing from the scope or
 * definition parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.AuthRequestFactory
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AuthTokenComponentDefinition : Function2<Scope, DefinitionParameters, AuthRequestFactory> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): AuthRequestFactory = AuthRequestFactory()
}
