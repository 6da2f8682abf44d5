/*
 * Fills a Koin module with the core auth dependencies: scheduler, logger, HTTP providers, API
 * client, token repositories and data sources, token mapping and job scheduling. invoke hands the
 * module to declareDefinitions, which runs one declare helper per dependency. Each helper binds a
 * definition object to a type, sometimes under a string qualifier. Every binding except
 * SsoTokenMapper is a single, shared once built; SsoTokenMapper is a factory and yields a new
 * instance per lookup.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenDataSource
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRepository
import com.pelvaro.authmanagerlite.common.logging.JobScheduling
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.network.ApiClient
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.network.contracts.OkHttpClientProvider
import com.pelvaro.authmanagerlite.sso.SsoTokenMapper
import io.reactivex.Scheduler
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object CoreModule : Function1<Module, Unit> {

    override fun invoke(module: Module) {
        module.declareDefinitions()
    }

    /**
     * Call order here only sets registration order. Koin singles without createdAtStart are built
     * on first lookup, so reordering these calls does not change construction order.
     */
    private fun Module.declareDefinitions() {

        declareScheduler()

        declareLogger()

        declareAppPreferences()

        declareApiEngine()

        declareNetworkRequestFactory()

        declareSecondaryDbHelper()

        declarePrimaryDbHelper()

        declareRetrofitApiClient()

        declareSsoTokenMapper()

        declareAuthTokenProvider()

        declareSecondaryDbDataSource()

        declarePrimaryDbDataSource()

        declareJobSchedulerHelper()
    }

    private fun Module.declareScheduler() = single<Scheduler>(named("schedulerIO")) { SchedulerDefinition(this, it) }
    private fun Module.declareAuthTokenProvider() = single { AuthTokenComponentDefinition(this, it) }
    /**
     * TokenDataSource and TokenRepository each get two bindings, so lookups must pass the exact
     * qualifier string, for example named("secondaryDbDataSourceName"). An unqualified get of
     * either type matches none of these.
     */
    private fun Module.declarePrimaryDbDataSource() = single<TokenDataSource>(named("primaryDbDataSourceName")) { PrimaryDbSourceDefinition(this, it) }
    private fun Module.declareSecondaryDbDataSource() = single<TokenDataSource>(named("secondaryDbDataSourceName")) { SecondaryDbSourceDefinition(this, it) }
    private fun Module.declarePrimaryDbHelper() = single<TokenRepository>(named("primaryDBHelper")) { AuthTokenProviderDefinition(this, it) }
    /**
     * override = true lets the ApiClient, SsoTokenMapper and Logger2 bindings replace an earlier
     * definition in the same container instead of raising an override error.
     */
    private fun Module.declareRetrofitApiClient() = single<ApiClient>(override = true) { RetrofitApiClientDefinition(this, it) }
    private fun Module.declareSsoTokenMapper() = factory<SsoTokenMapper>(override = true) { SsoTokenMapperDefinition(this, it) }
    private fun Module.declareLogger() = single<Logger2>(override = true) { CommonLoggerDefinition(this, it) }
    private fun Module.declareAppPreferences() = single { UserInfoDbHelperFactory(this, it) }
    /**
     * Bound under the JobScheduling interface, so a lookup by the concrete JobSchedulerHelper type
     * does not resolve this binding.
     */
    private fun Module.declareJobSchedulerHelper() = single<JobScheduling> { CommonComponentDefinition(this, it) }
    private fun Module.declareApiEngine() = single<IHttpAMLCookieJarProvider> { ApiRequestBuilderDefinition(this, it) }
    private fun Module.declareNetworkRequestFactory() = single<OkHttpClientProvider> { NetworkRequestFactoryDefinition(this, it) }
    private fun Module.declareSecondaryDbHelper() = single<TokenRepository>(qualifier = named("secondaryDbHelper")) { SecondaryDbHelperDefinition(this, it) }

}
