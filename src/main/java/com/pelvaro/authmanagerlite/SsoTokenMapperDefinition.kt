/*
 * Koin definition function whose invoke ignores the scope and definition parameters and constructs
 * SsoTokenMapper with no arguments.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.SsoTokenMapper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * A new mapper per call.
 */
internal object SsoTokenMapperDefinition : Function2<Scope, DefinitionParameters, SsoTokenMapper> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): SsoTokenMapper = SsoTokenMapper()
}
