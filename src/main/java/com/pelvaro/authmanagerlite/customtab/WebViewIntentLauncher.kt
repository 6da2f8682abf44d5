/*
 * Opens the given URI in WebViewActivity as a new task, passing the URL string, the AuthType as a
 * Serializable and the store URL as extras named web_view_url, auth_type and extra_store_url.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvaro.authmanagerlite.data.model.AuthType
import java.io.Serializable

class WebViewIntentLauncher : WebViewFallback {
    override fun openInWebView(context: Context, uri: Uri, authType: AuthType, storeUrl: String) {
        val intent = citrix.android.content.Intent.createObject(context, WebViewActivity::class.java)
        citrix.android.content.Intent.setFlags(intent, Intent.FLAG_ACTIVITY_NEW_TASK) // Start outside of the app's task
        citrix.android.content.Intent.putExtra(intent, "web_view_url", uri.toString())
        // The cast throws ClassCastException at run time if the AuthType value is not
        // Serializable.
        citrix.android.content.Intent.putExtra(intent, "auth_type", authType as Serializable)
        citrix.android.content.Intent.putExtra(intent, "extra_store_url", storeUrl)
        citrix.android.content.Context.startActivity(context, intent)
    }
}
