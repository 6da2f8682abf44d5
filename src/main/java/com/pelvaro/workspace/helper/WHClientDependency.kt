/*
 * Exposes a user agent, cookie jar and OkHttp builder by forwarding to a dependency resolved
 * through Koin under the qualifier whGetClientDependencyName.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import org.koin.core.inject
import org.koin.core.qualifier.named

class WHClientDependency : IWHClientDependency, WHKoinComponent {

    private val whGetClientDependency: IWHGetClientDependency by inject(
        named("whGetClientDependencyName"),
    )

    /**
     * This is read eagerly, so the lazy injection runs at construction and Koin must be ready by
     * then. The getters then keep using this one captured object.
     */
    private val clientDependency = whGetClientDependency.wHGetClientDependency

    override val userAgent: String?
        get() = clientDependency.userAgent
    override val cookieJar: CookieJar?
        get() = clientDependency.cookieJar
    override val okHttpClientBuilder: OkHttpClient.Builder?
        get() = clientDependency.okHttpClientBuilder
}
