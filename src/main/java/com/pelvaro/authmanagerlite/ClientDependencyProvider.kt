/*
 * Supplies the client dependency object for the workspace helper. Only the cookie jar is filled
 * in, taken from the injected holder; the client builder and user agent stay null.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.network.contracts.HttpCookieProviderHolder
import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import org.koin.core.inject

internal object ClientDependencyProvider : AMLKoinComponent, IWHGetClientDependency {
    private val cookieJarProviderWrapper: HttpCookieProviderHolder by inject()

    override val wHGetClientDependency: IWHClientDependency
        get() = object : IWHClientDependency {
            override val okHttpClientBuilder: OkHttpClient.Builder?
                get() = null
            override val cookieJar: CookieJar?
                get() = cookieJarProviderWrapper.cookieJarProvider.cookieJar

            override val userAgent: String?
                get() = null
        }
}
