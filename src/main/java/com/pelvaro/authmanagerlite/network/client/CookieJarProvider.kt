/*
 * Pairs one java.net CookieManager with an OkHttp cookie jar that reads and writes through it, so
 * both share the same stored cookies.
 */
package com.pelvaro.authmanagerlite.network.client

import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider

import java.net.CookieManager
import java.net.CookiePolicy

import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar

internal class CookieJarProvider : IHttpAMLCookieJarProvider,
    com.pelvaro.workspace.helper.common.CookieJarProvider {
    override val cookieManager: CookieManager = CookieManager()
    override val cookieJar: CookieJar = JavaNetCookieJar(cookieManager)

    init {
        // Accepts cookies from any server, not only the request's origin.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    }
}
