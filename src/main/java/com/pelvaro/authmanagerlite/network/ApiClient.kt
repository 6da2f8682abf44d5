package com.pelvaro.authmanagerlite.network

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.network.contracts.OkHttpClientProvider
import okhttp3.OkHttpClient
import org.koin.core.inject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * [ApiClient] class creates the [ApiService] used for sending HTTP requests to network.
 * Uses Retrofit2 http client to send the requests.
 * @param baseUrl base url used to construct the service.
 */
internal class ApiClient(baseUrl: String): AMLKoinComponent {

    /**
     * Resolved lazily but read in init, so Koin must be able to supply an OkHttpClientProvider
     * before any ApiClient is constructed.
     */
    private val httpClientProvider by inject<OkHttpClientProvider>()

    val service: ApiService

    init {
        val client = httpClientProvider.httpClient
        service = createService(client, baseUrl, ApiService::class.java)
    }

    /**
     * Retrofit rejects a base URL whose path does not end in "/". The scalars converter serves the
     * String results, while ResponseBody and Void need no converter.
     */
    private fun <T> createService(client: OkHttpClient, url: String, clazz: Class<T>): T {
        return Retrofit.Builder()
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(url)
                .build()
                .create(clazz)
    }
}
