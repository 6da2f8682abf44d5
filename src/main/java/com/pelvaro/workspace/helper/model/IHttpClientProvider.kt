/*
 * Exposes a single OkHttpClient property for internal code that needs an HTTP client.
 */
package com.pelvaro.workspace.helper.model

import okhttp3.OkHttpClient

internal interface IHttpClientProvider {
    val httpClient: OkHttpClient
}
