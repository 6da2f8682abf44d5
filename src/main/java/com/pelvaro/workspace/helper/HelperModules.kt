/*
 * Registers the dependency-injection definitions for discovery, the helper provider, logging, HTTP
 * and cookie clients, and RxJava schedulers, grouped into private Koin modules and exposed
 * together through `modules`. Definitions declared with `single` share one instance per Koin
 * container, while the repository and use cases declared with `factory` yield a fresh object on
 * each resolution.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.scheduling.CommonLogger
import com.pelvaro.workspace.helper.common.CookieJarProvider
import com.pelvaro.workspace.helper.common.ObservableTask
import com.pelvaro.workspace.helper.common.OkHttpClientProvider
import com.pelvaro.workspace.helper.discovery.DiscoveryDocumentUseCase
import com.pelvaro.workspace.helper.discovery.DiscoveryRepository
import com.pelvaro.workspace.helper.discovery.NetworkDiscoveryDataSource
import com.pelvaro.workspace.helper.discovery.UrlHeaderFetcher
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import com.pelvaro.workspace.helper.model.IWHProvider
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val discoveryDataSourceModule = module {
    // Callers must resolve this with the same qualifier string, because the definition is
    // registered under that name.
    single<IDiscoveryDataSource>(named("discoveryNetworkDataSourceName")) { NetworkDiscoveryDataSource() }
}

@Suppress("DEPRECATION")
private val whClientDependencyModule = module {
    single<IWHClientDependency>(named("whClientDependencyWrapperName")) { WHClientDependency() }

    // Resolved from a property supplied by the host application
    single(named("whGetClientDependencyName"), createdAtStart = false, override = true) {
        KoinHolder.getKoin()!!.getProperty<IWHGetClientDependency>(
            "whGetClientDependencyProperty"
        )
    }
}

private val discoveryRepositoryModule = module {
    // Being a factory, each injection gets a new repository instead of a shared one.
    factory<IDiscoveryRepository>(named("discoveryRepositoryName")) { DiscoveryRepository() }
}

private val useCaseModule = module {
    // Both use cases share the erased type `ObservableTask<*, *>`, so only their qualifier names
    // tell them apart.
    factory<ObservableTask<*, *>>(named("discoveryUseCaseName")) { DiscoveryDocumentUseCase() }
    factory<ObservableTask<*, *>>(named("urlHeaderUseCaseName")) { UrlHeaderFetcher() }
}

private val whProviderModule = module {
    single<IWHProvider> { WHStoreProvider() }
}

private val commonModule = module {
    single<Logger2> { CommonLogger() }
    single<IHttpClientProvider> { OkHttpClientProvider() }
    // Fully qualified because the imported `CookieJarProvider` names the bound type, not this
    // implementation.
    single<CookieJarProvider> { com.pelvaro.authmanagerlite.network.client.CookieJarProvider() }
}

private val schedulersModule = module {
    // The two schedulers share one type, so consumers select the IO or main-thread one by
    // qualifier.
    single<Scheduler>(named("defaultIOScheduler")) { Schedulers.io() }
    single<Scheduler>(named("defaultAndroidMainThread")) { AndroidSchedulers.mainThread() }
}

/**
 * Any module left out of this list has its definitions unresolvable at runtime.
 */
val modules = arrayListOf(
    commonModule, discoveryDataSourceModule, discoveryRepositoryModule, useCaseModule,
    whProviderModule, whClientDependencyModule, schedulersModule
)
