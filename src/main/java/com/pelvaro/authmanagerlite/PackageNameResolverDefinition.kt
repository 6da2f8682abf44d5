/*
 * Koin definition function that returns a new PackageNameResolver on every call and ignores scope
 * and parameters. It is internal, so only this module can use it.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.sso.PackageNameResolver
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PackageNameResolverDefinition : Function2<Scope, DefinitionParameters, PackageNameResolver> {
    override fun invoke(scope: Scope, parameterList: DefinitionParameters): PackageNameResolver {
        return PackageNameResolver()
    }
}
