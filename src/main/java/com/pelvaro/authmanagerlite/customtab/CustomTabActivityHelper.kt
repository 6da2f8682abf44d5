package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import citrix.android.content.Intent
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.AuthType
import org.koin.core.inject

/**
 * This is a helper class to manage the connection to the Custom Tabs Service.
 */
class CustomTabActivityHelper : AMLKoinComponent, CustomTabsConnectionCallback {
    private val logTag = "CustomTabActivityHelper"

    // A CustomTabsSession that is needed to send implicit intents with
    // parameters
    private var customTabsSession: CustomTabsSession? = null

    //A CustomTabsClient that provides access to the service.
    private var client: CustomTabsClient? = null

    // connection used to bind the Custom Tabs Service
    private var serviceConnection: CustomTabsServiceConnection? = null
    // context that serviceConnection was bound with
    private var boundContext: Context? = null
    private var listener: CustomTabCallback? = null

    /**
     * The logger is resolved through Koin on first use, not when the helper is constructed.
     */
    private val loggerLazy: Lazy<Logger2> = inject<Logger2>()
    private val logger: Logger2 get() = loggerLazy.value

    /**
     * Opens the URL on a Custom Tab if possible, otherwise fall back to webview
     *
     * @param uri The Uri to be opened.
     */
    fun openCustomTab(packageName: String?, context: Context, customTabsIntent: CustomTabsIntent, uri: Uri, authType: AuthType, webViewFallback: WebViewFallback?,storeUrl:String) {
        // A null package name means no custom tab browser was chosen. The URL then goes to the web
        // view fallback, and nothing opens if that fallback is also null.
        if (packageName == null) {
            logger.logWarning(logTag, "!@ package name is null, falling back to webview...")
                webViewFallback?.openInWebView(context, uri, authType,storeUrl)
        } else {
            launchCustomTab(packageName,context, customTabsIntent, uri)
        }
    }

    fun launchCustomTab(packageName: String?,context: Context, customTabsIntent: CustomTabsIntent, uri: Uri) {
        // Pinning the intent to the chosen package makes launchUrl open that browser instead of
        // whichever app the system picks.
        Intent.setPackage(customTabsIntent.intent, packageName)
        customTabsIntent.launchUrl(context, uri)
    }

    /**
     * @return a CustomTabsSession, or null if no Custom Tabs client is connected.
     */
    val session: CustomTabsSession?
    get() {
        // The session is created lazily with no callback and cached. It stays null while no client
        // is connected.
        this.customTabsSession = if (client == null) {
            null
        } else if (customTabsSession == null) {
            client?.newSession(null)
        } else {
            customTabsSession
        }
        return customTabsSession
    }

    /**
     * @param customTabCallback CustomTabsCallback
     * @return CustomTabsSession object associated with the callback
     */
    fun createSession(customTabCallback: CustomTabsCallback): CustomTabsSession? {
        // Each call creates a new session for the given callback. It is not cached, so the session
        // getter keeps its own one.
        return client?.newSession(customTabCallback)
    }

    override fun onTabsServiceConnected(client: CustomTabsClient) {
        logger.logWarning(logTag, "!@ onServiceConnected...")
        this.client = client
        // Warmup flags are 0; the result is ignored.
        this.client?.warmup(0L)
        listener?.onConnected()
    }

    override fun onTabsServiceDisconnected() {
        // The cached session belongs to the lost client, so it is dropped and the getter builds a
        // new one after the next connect.
        client = null
        customTabsSession = null
        listener?.onDisconnected()
    }

    /**
     * Binds to the Custom Tabs Service of the given package unless a client is already connected.
     */
    fun bindCustomTabsServiceWithContext(packageName: String?, context: Context) {
        // Binding is skipped while a client is connected, and a null package name binds nothing.
        if (client != null) return
        if (packageName != null) {
            serviceConnection?.let { boundContext?.unbindService(it) }
            serviceConnection = CustomTabsConnection(this)
            boundContext = context
            CustomTabsClient.bindCustomTabsService(context, packageName, serviceConnection as CustomTabsConnection)
        }
    }

    fun setConnectionCallback(listener: CustomTabCallback?) {
        this.listener = listener
    }

}
