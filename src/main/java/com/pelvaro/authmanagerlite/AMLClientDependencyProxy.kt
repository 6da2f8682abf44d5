/*
 * Passes every IAMLClientDependency call and property read straight through to the client's
 * implementation, found in Koin's root scope under the "amlClientDependency" qualifier. Koin must
 * be started before the proxy is built, since the root scope is read then, but the client binding
 * only has to exist by first use.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named

internal class AMLClientDependencyProxy : AMLKoinComponent,
    IAMLClientDependency {
    private val rootScope = this.getKoin().rootScope

    // Client-supplied dependency, resolved from the root scope on first use
    private val amClientDependency: IAMLClientDependency by lazy {
        // With no such binding Koin throws here, and the lazy value retries on the next access.
        rootScope.get(
            qualifier = named("amlClientDependency")
        )
    }

    override fun getOIDCConfiguration(storeUrl: String): OIDCConfiguration? = amClientDependency.getOIDCConfiguration(storeUrl)

    override val userAgent: String?
        get() = amClientDependency.userAgent

    override val activeStoreUrl: String?
        get() = amClientDependency.activeStoreUrl

    override fun onEvent(s: String) {
        amClientDependency.onEvent(s)
    }

    override fun onLoggedOut(storeUrl: String?) {
        amClientDependency.onLoggedOut(storeUrl)
    }

    /**
     * A null answer from the client counts as false.
     */
    override fun leverageWebViewForAuthLogin(): Boolean = amClientDependency.leverageWebViewForAuthLogin() ?: false

    override val okHttpClientBuilder: OkHttpClient.Builder?
        get() = amClientDependency.okHttpClientBuilder

    override val okHttpCookieJarProvider: IHttpAMLCookieJarProvider?
        get() = amClientDependency.okHttpCookieJarProvider
}
