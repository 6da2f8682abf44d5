/*
 * Koin definition function that ignores its scope and definition parameters and returns a freshly
 * constructed OkHttpClientProvider each time it is invoked.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.client.OkHttpClientProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The OkHttp client provider of the library.
 */
internal object NetworkRequestFactoryDefinition : Function2<Scope, DefinitionParameters, OkHttpClientProvider> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): OkHttpClientProvider = OkHttpClientProvider()
}
