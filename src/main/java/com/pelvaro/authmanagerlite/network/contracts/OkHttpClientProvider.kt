/*
 * Contract for types that expose an OkHttpClient through a read-only property.
 */
package com.pelvaro.authmanagerlite.network.contracts

import okhttp3.OkHttpClient

interface OkHttpClientProvider {
    val httpClient: OkHttpClient
}
