/*
 * Builds the redirect values used for sign-in: a custom scheme ending in the app's package name,
 * the store's OAuth redirect URI from the injected client dependency, and a web-view URL that
 * carries that scheme as a query parameter.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import org.koin.core.qualifier.named

class AuthRedirectHelper : AMLKoinComponent {

    private val context: Context by lazy { getKoin().rootScope.get() }
    private val amClientDependency: IAMLClientDependency by lazy { getKoin().rootScope.get(named("amlClientDependencyWrapper")) }
    /**
     * The %s is filled once, when the object is built, so the Koin context must already be
     * available by then.
     */
    private val schemeTemplate = "citrixauthwebviewdone://%s"
    private val redirectParam = "_ri"

    /** Redirect scheme with the package name as suffix. */
    private val redirectScheme = schemeTemplate.format(citrix.android.content.Context.getPackageName(context))

    fun getRedirectScheme(): String = redirectScheme

    fun getRedirectUri(storeUrl: String): String {
        // The !! throws a NullPointerException when no OIDC configuration exists for storeUrl.
        return amClientDependency.getOIDCConfiguration(storeUrl)!!.oauthRedirectUri
    }

    fun buildWebViewUrl(webViewUrl: String): String {
        val initialURI = Uri.parse(webViewUrl)
        val callbackSchemeAppend = initialURI.buildUpon().appendQueryParameter(redirectParam, getRedirectScheme())
        return callbackSchemeAppend.toString()
    }
}
