/*
 * Koin definition function that builds a new CryptoProvider on each call and ignores the scope and
 * parameters.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.crypto2.CryptoProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CryptoProviderDefinition : Function2<Scope, DefinitionParameters, CryptoProvider> {
    override fun invoke(scope: Scope, parameterList: DefinitionParameters): CryptoProvider {
        return CryptoProvider()
    }
}
