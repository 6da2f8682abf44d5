/*
 * Koin definition lambda that creates a new CustomTabsHelper; it reads nothing from the scope or
 * definition parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.customtab.CustomTabsHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CustomTabProviderDefinition : Function2<Scope, DefinitionParameters, CustomTabsHelper> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): CustomTabsHelper = CustomTabsHelper()
}
