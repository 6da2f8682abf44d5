package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import okhttp3.OkHttpClient

/**
 * Dependencies that the host application provides to the AuthManagerLite SDK:
 * the OkHttp client setup and its cookies, the user agent, the active store url
 * and OIDC configuration, and callbacks for events and log-outs.
 */
interface IAMLClientDependency {
    /**
     * [IHttpAMLCookieJarProvider]
     */
    val okHttpCookieJarProvider: IHttpAMLCookieJarProvider?

    /**
     * Returns the user-agent string to use
     */
    val userAgent: String?

    /**
     * Called when the AuthManagerLite SDK reports an event.
     *
     * @param eventName name of the reported event
     */
    fun onEvent(eventName: String)

    /**
     * Returns the OIDC configuration to use for the given store url, or null.
     * @param storeUrl store url the configuration is requested for
     * @return configuration for the provided store url
     */
    fun getOIDCConfiguration(storeUrl: String): OIDCConfiguration?

    fun onLoggedOut(storeUrl: String?)

    // Returns the leverageWebViewForAuthLogin value to the SDK.
    fun leverageWebViewForAuthLogin(): Boolean?
    /**
     * Returns the active store url in the application.
     */
    val activeStoreUrl: String?

    /** Returns the OkHttpClient.Builder to be used while creating the OkHttp client, or null
     */
    val okHttpClientBuilder: OkHttpClient.Builder?
}
