/*
 * Builds the library's Koin dependency graph and exposes every module in one list for loading.
 * Some modules are declared inline, some wrap declaration functions or blocks with `module(...)`,
 * and others are module objects referenced directly. The inline core module registers singletons
 * for the IO scheduler, HTTP and cookie providers, token storage, the API client and logging. The
 * AML client entries are resolved from a property on a separate Koin instance returned by
 * `AMLKoinProvider`, so that property has to exist before the dependency is first injected.
 */
package com.pelvaro.authmanagerlite

import android.security.keystore.KeyProperties
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.security.KeyStore
import javax.crypto.KeyGenerator
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import com.pelvaro.authmanagerlite.authtoken.datasource.PrimaryTokenDataSource
import com.pelvaro.authmanagerlite.common.PlaceholderBuilder
import com.pelvaro.authmanagerlite.common.scheduling.CommonLogger
import com.pelvaro.authmanagerlite.network.ApiClient
import com.pelvaro.authmanagerlite.network.client.CookieJarProvider
import com.pelvaro.authmanagerlite.network.client.OkHttpClientProvider
import com.pelvaro.authmanagerlite.sso.SsoTokenMapper
import com.pelvaro.authmanagerlite.sso.TrustedAppsList

object KoinModules {
    /**
     * A `single` instance is built on its first lookup and then shared. A `factory` instance is
     * built anew on every lookup, so each caller gets its own `SsoTokenMapper`.
     */
    private val coreModule = module {
        single<Scheduler> { Schedulers.io() }
        single<PlaceholderBuilder> { PlaceholderBuilder() }
        single<OkHttpClientProvider> { OkHttpClientProvider() }
        single<CookieJarProvider> { CookieJarProvider() }
        single<PrimaryTokenDataSource> { PrimaryTokenDataSource() }
        // The base URL is read from the Koin property `retrofitBaseUrl` when `ApiClient` is first
        // requested, so that property must be set by then.
        single<ApiClient> { ApiClient(getProperty("retrofitBaseUrl")) }
        factory<SsoTokenMapper> { SsoTokenMapper() }
        single<CommonLogger> { CommonLogger() }
    }
    /**
     * `module(moduleDeclaration = ...)` creates a new `Module` and runs the given declaration
     * block against it to register its definitions.
     */
    private val definitionsModule = module(moduleDeclaration = CoreModule)

    private val configModule = ConfigModule

    private val loggingModule = LoggingModule

    private val clientModule = ClientModule

    private val receiverModule = module(moduleDeclaration = AuthTokenModule)

    private val providerModule = ProviderModule

    private val preferencesModule = CustomTabKoinModule.koinModule

    private val apiModule = module(moduleDeclaration = CustomTabModule)

    private val repositoryModule = module(moduleDeclaration = SsoModule2)

    private val sessionModule = module(moduleDeclaration = UserInfoModule)
    private val validatorModule = ValidatorModule

    private val activityModule = SsoKoinModule.koinModule

    /**
     * A function that takes a `Module` fits the `Module.() -> Unit` declaration type, so it can be
     * passed as a reference here.
     */
    private val amlClientModule = module(moduleDeclaration = AmlClientModule::declareAmlClientDefinitions)

    private val keyStoreModule = module(moduleDeclaration = KeyStoreModule::declareKeyStoreDefinitions)

    private val storageModule = module(moduleDeclaration = AmlModule)

    private val ssoModule = module(moduleDeclaration = SsoModule::declareSsoDefinitions)

    private val parserModule = ParserModule

    private val viewModelModule = module(moduleDeclaration = FactoryModule)

    private val serviceModule = TokenDataSourceKoinModule.koinModule

    // All modules, in the order they are loaded
    @JvmStatic
    val modules: ArrayList<Module> = arrayListOf(
        coreModule, definitionsModule, configModule, amlClientModule, loggingModule, clientModule, receiverModule,
        providerModule, preferencesModule, apiModule, repositoryModule, keyStoreModule, storageModule,
        ssoModule, activityModule, parserModule, viewModelModule, serviceModule, validatorModule, sessionModule
    )

    object AmlClientModule {
        fun declareAmlClientDefinitions(module: Module): Unit = module.run {
            // `override = true` lets this definition replace an earlier one with the same
            // qualifier instead of failing as a duplicate. The result type is nullable.
            single<IAMLClientDependency?>(
                    qualifier = named("amlClientDependency"),
                    override = true,
                    definition = AmlClientDependencyDefinition::createAmlClientDependency
            )
            // This uses a separate qualifier, so callers choose between the raw dependency and the
            // non-null proxy by name.
            single<IAMLClientDependency>(
                    qualifier = named("amlClientDependencyWrapper"),
                    override = true,
                    definition = AmlClientWrapperDefinition::createAmlClientWrapper
            )
        }

        object AmlClientDependencyDefinition {
            // Reads the dependency registered as a property on the shared Koin instance
            fun createAmlClientDependency(scope: Scope, definitionParameters: DefinitionParameters): IAMLClientDependency? {
                // `!!` throws if the shared Koin instance is null. This runs lazily, on the first
                // injection of the qualified single.
                return AMLKoinProvider.getKoin()!!.getProperty<IAMLClientDependency>("amlClientDependencyProperty")
            }
        }

        object AmlClientWrapperDefinition {
            /**
             * The scope and parameters are ignored. Because this definition is a single, one proxy
             * instance is shared.
             */
            fun createAmlClientWrapper(scope: Scope, definitionParameters: DefinitionParameters): IAMLClientDependency {
                return AMLClientDependencyProxy()
            }
        }
    }

    object KeyStoreModule {
        fun declareKeyStoreDefinitions(module: Module) : Unit = module.run {
            single<KeyStore> {
                // `AndroidKeyStore` names the platform keystore provider, so keys in this store
                // are held by the system rather than in app memory.
                return@single KeyStore.getInstance("AndroidKeyStore")
            }
            single<KeyGenerator> {
                // The generator is bound to the Android Keystore provider, so the AES keys it
                // makes are created inside that keystore.
                return@single KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            }
        }
    }

    object SsoModule {
        fun declareSsoDefinitions(module: Module) : Unit = module.run {
            // A new `TrustedAppsList` is built on every injection, not shared.
            factory<TrustedAppsList> { TrustedAppsList() }
        }
    }
}
