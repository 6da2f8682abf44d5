package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.client.CookieJarProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The default cookie jar provider, used when the client dependency gives none.
 */
internal object ApiRequestBuilderDefinition : Function2<Scope, DefinitionParameters, CookieJarProvider> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): CookieJarProvider = CookieJarProvider()
}
