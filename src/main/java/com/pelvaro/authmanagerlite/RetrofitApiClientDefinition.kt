package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.ApiClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Reads the "retrofitBaseUrl" property, so it must be set before the first lookup.
 */
internal object RetrofitApiClientDefinition : Function2<Scope, DefinitionParameters, ApiClient> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): ApiClient = ApiClient(p1.getProperty("retrofitBaseUrl"))
}
