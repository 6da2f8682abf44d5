/*
 * Koin definition lambda that creates a new PrimaryTokenEventPublisher, which CoreModule binds as
 * the TokenDataSource named primaryDbDataSourceName.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryTokenEventPublisher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PrimaryDbSourceDefinition : Function2<Scope, DefinitionParameters, PrimaryTokenEventPublisher> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): PrimaryTokenEventPublisher = PrimaryTokenEventPublisher()
}
