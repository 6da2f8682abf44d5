/*
 * Lazily builds one shared OkHttpClient and hands it out through httpClient. The first read takes
 * a lock, checks again and builds the client from the injected dependency's builder, or from a
 * local default with two-minute timeouts and MODERN_TLS. Either way, a User-Agent interceptor and
 * a cookie jar are added before the build.
 */
package com.pelvaro.workspace.helper.common

import com.pelvaro.authmanagerlite.common.logging.Logger2

import citrix.okhttp3.`Request$Builder`
import com.pelvaro.workspace.helper.WHKoinComponent
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import com.pelvaro.workspace.helper.model.IWHClientDependency
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class OkHttpClientProvider : WHKoinComponent, IHttpClientProvider{
    private val logTag = "HttpClientProviderImpl"

    private val lock = Any()

    /**
     * Volatile so that a client written inside the lock is seen by threads that read it without
     * locking.
     */
    @Volatile
    private var cachedHttpClient: OkHttpClient? = null
    override val httpClient: OkHttpClient
        get() {
            if (cachedHttpClient == null) {
                synchronized(lock) {
                    // The second check stops two threads that both saw null from each building a
                    // client.
                    if (cachedHttpClient == null) {
                        cachedHttpClient = createHttpClient()
                    }
                }
            }
            // Safe to unwrap because the field is only ever set to a built client and never
            // cleared.
            return cachedHttpClient!!
        }

    private fun createHttpClient(): OkHttpClient {
        val okHttpClientBuilder: OkHttpClient.Builder = clientDependency.okHttpClientBuilder
            ?: createOkHttpClientBuilder()

        // This runs on each network request and replaces any User-Agent with the dependency's
        // value, or with the fallback when that value is null.
        okHttpClientBuilder.addNetworkInterceptor { chain ->
            chain.proceed(
                `Request$Builder`.build(
                    chain.request().newBuilder().header(
                        "User-Agent", clientDependency.userAgent
                            ?: "ctxStoreHelper"
                        // default value to make sure "User-Agent" is always not null
                    )
                )
            )
        }

        // The dependency's jar wins, and the provider's jar is used only when that jar is null.
        okHttpClientBuilder.cookieJar(clientDependency.cookieJar?:cookieJarProvider.cookieJar)

        return okHttpClientBuilder.build()
    }

    private fun createOkHttpClientBuilder(): OkHttpClient.Builder {
        logger.logInfo(logTag, "!@ leveraging helpersdk okhttp jar...")
        // Keeps the cipher suites and TLS versions of MODERN_TLS.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .build()
        val builder = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .connectionSpecs(listOf(spec))
            .followSslRedirects(false)

        return builder
    }

    /**
     * Koin resolves these lazily, so injection first happens when a client is built.
     */
    private val clientDependency by inject<IWHClientDependency>(named("whClientDependencyWrapperName"))

    private val logger by inject<Logger2>()

    private val cookieJarProvider  by inject<CookieJarProvider>()
}
