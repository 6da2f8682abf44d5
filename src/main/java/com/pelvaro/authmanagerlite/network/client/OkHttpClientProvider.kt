/*
 * Builds one shared OkHttpClient from Koin-injected dependencies and caches it. The httpClient
 * getter creates the client on first use under a lock, and later calls return the cached instance.
 * If the client dependency supplies its own builder, that builder is used without changes.
 * Otherwise a default builder is made with two-minute timeouts, a modern TLS spec, a User-Agent
 * header and AuthLogInterceptor. On both paths the injected cookie jar is attached before the
 * client is built.
 */
package com.pelvaro.authmanagerlite.network.client

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.network.AuthLogInterceptor
import com.pelvaro.authmanagerlite.network.contracts.HttpCookieProviderHolder
import com.pelvaro.authmanagerlite.network.contracts.OkHttpClientProvider as IOkHttpClientProvider

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import org.koin.core.inject
import org.koin.core.qualifier.named

internal class OkHttpClientProvider : IOkHttpClientProvider, AMLKoinComponent {

    /**
     * Volatile lets a thread that reads the field outside the lock see the fully built client.
     */
    @Volatile
    private var okHttpClient: OkHttpClient? = null
    private val tag = "AMLOkHttpClientProvider"
    private val lock = Any()
    private val clientDependency: IAMLClientDependency
            by inject(named("amlClientDependencyWrapper"))
    private val logger: Logger2
            by inject()
    private val cookieJarProviderWrapper: HttpCookieProviderHolder
            by inject()

    // Lazily created once, guarded by double-checked locking.
    override val httpClient: OkHttpClient
        get() {
            if (okHttpClient == null) {
                synchronized(lock) {
                    // The second check stops two threads that both passed the first check from
                    // each building a client.
                    if (okHttpClient == null) {
                        okHttpClient = createOkHttpClient()
                    }
                }
            }

            return okHttpClient!!
        }

    private fun createOkHttpClient(): OkHttpClient {
        // A supplied builder gets neither the User-Agent interceptor nor AuthLogInterceptor.
        val okHttpClientBuilder = clientDependency.okHttpClientBuilder ?:
            createOkHttpClientBuilder().apply {
                val userAgent = clientDependency.userAgent ?: getDefaultUserAgent()
                // Replaces any User-Agent header on each outgoing request.
                addNetworkInterceptor(
                    Interceptor { chain: Interceptor.Chain ->
                    chain
                        .proceed(
                            chain.request().newBuilder()
                                .header("User-Agent", userAgent!!).build()
                        )
                })
                    .addInterceptor(AuthLogInterceptor())
            }

        // Sets the cookie jar on both paths, overriding any jar already set on a supplied builder.
        return okHttpClientBuilder
            .cookieJar(cookieJarProviderWrapper.cookieJarProvider.cookieJar)
            .build()
    }

    private fun createOkHttpClientBuilder(): OkHttpClient.Builder {
        logger.logWarning(tag, "!@ leveraging amlOkHttpBuilder...")
        var builder: OkHttpClient.Builder
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .build()

        builder = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .connectionSpecs(listOf(spec))
            .followSslRedirects(false)

        return builder
    }

    private fun getDefaultUserAgent(): String {
        logger.logWarning(tag, "!@ leveraging amlUserAgent...")
        val defaultUserAgent = "okhttp3.1"
        return defaultUserAgent
    }
}
