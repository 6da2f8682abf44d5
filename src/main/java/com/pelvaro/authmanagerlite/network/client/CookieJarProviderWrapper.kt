/*
 * Picks which cookie jar provider the network layer uses and clears stored cookies for a URI. A
 * provider from the injected client dependency wins when non-null; otherwise the injected default
 * is used. The choice is made again on every access rather than cached.
 */
package com.pelvaro.authmanagerlite.network.client

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.network.contracts.HttpCookieProviderHolder
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider

import java.net.URI

import org.koin.core.inject
import org.koin.core.qualifier.named

internal class CookieJarProviderWrapper : HttpCookieProviderHolder, AMLKoinComponent {
    private val tag = "CookieJarProviderWrapper"
    private val clientDependency: IAMLClientDependency
            by inject(named("amlClientDependencyWrapper"))
    private val defaultCookieJarProvider: IHttpAMLCookieJarProvider
            by inject()
    private val logger: Logger2
            by inject()

    override val cookieJarProvider: IHttpAMLCookieJarProvider
        get() {
            val cookieJarProvider = clientDependency.okHttpCookieJarProvider
            return cookieJarProvider ?: defaultCookieJarProvider
        }

    // Removes every cookie stored for the given URI.
    override fun applyCookieUri(uri: URI) {
        // Read once so the lookup and the removals below go to the same provider's store.
        val cookieJarProviderWrapper = cookieJarProvider
        val cookieManager = cookieJarProviderWrapper.cookieManager
        // The returned list is looped over while entries are removed from the store, so the loop
        // does not depend on the store's live contents.
        val cookies = cookieManager.cookieStore[uri]
        // Logs the count before removal; zero cookies means the loop does nothing.
        logger.logWarning(tag, "!@ removing " + cookies.size + " cookies...")
        for (i in cookies.indices) {
            cookieManager.cookieStore.remove(uri, cookies[i])
        }
    }
}
