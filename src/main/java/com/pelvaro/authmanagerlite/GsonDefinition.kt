/*
 * Koin definition lambda returning a default-configured Gson, ignoring scope and parameters.
 */
package com.pelvaro.authmanagerlite

import com.google.gson.Gson
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GsonDefinition : Function2<Scope, DefinitionParameters, Gson> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): Gson = Gson()
}
