/*
 * Exposes a java.net CookieManager and an OkHttp CookieJar together, through one provider.
 */
package com.pelvaro.authmanagerlite.network.contracts

import java.net.CookieManager

import okhttp3.CookieJar

interface IHttpAMLCookieJarProvider {
    val cookieManager: CookieManager
    val cookieJar: CookieJar
}
