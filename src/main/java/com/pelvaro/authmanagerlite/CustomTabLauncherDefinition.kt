/*
 * Koin definition lambda that builds a new CustomTabActivityHelper, with the scope and definition
 * parameters left unused.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.customtab.CustomTabActivityHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CustomTabLauncherDefinition : Function2<Scope, DefinitionParameters, CustomTabActivityHelper> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): CustomTabActivityHelper = CustomTabActivityHelper()
}
