/*
 * Lets a host app supply a user agent, an OkHttp builder and a cookie jar, any of which may be
 * null.
 */
package com.pelvaro.workspace.helper.model

import okhttp3.CookieJar
import okhttp3.OkHttpClient

interface IWHClientDependency {
    val userAgent: String?
    val okHttpClientBuilder: OkHttpClient.Builder?
    val cookieJar: CookieJar?
}
