package com.pelvaro.authmanagerlite.network.contracts

import java.net.URI

/**
 * A simple interface (contract) to ensure all classes that holds an instance of IHttpAMLCookieJarProvider follows the contract to expose the IHttpAMLCookieJarProvider
 */
interface HttpCookieProviderHolder {
    val cookieJarProvider: IHttpAMLCookieJarProvider
    fun applyCookieUri(uri: URI)
}
