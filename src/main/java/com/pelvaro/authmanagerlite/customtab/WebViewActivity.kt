package com.pelvaro.authmanagerlite.customtab

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import citrix.android.app.Activity
import citrix.android.content.Intent
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.R
import com.pelvaro.authmanagerlite.common.AuthEvents
import com.pelvaro.authmanagerlite.common.EventBus
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.authmanagerlite.ui.ActionListener
import com.pelvaro.authmanagerlite.ui.BrowserChromeClient
import com.pelvaro.authmanagerlite.ui.BrowserView
import com.pelvaro.authmanagerlite.ui.BrowserWebView
import com.pelvaro.authmanagerlite.ui.BrowserWebViewClient
import org.koin.core.inject

/**
 * Webview activity
 * This activity will handle the 'X' button that will close this activity
 */
internal class WebViewActivity : AppCompatActivity(), AMLKoinComponent, ActionListener {

    lateinit var webViewClient: BrowserWebViewClient
    lateinit var browserView: BrowserView
    lateinit var webView: BrowserWebView
    private lateinit var authType: AuthType
    private lateinit var storeUrl: String
    /**
     * This stays false until a redirect URI is intercepted. onDestroy reads it to tell a completed
     * login from a cancelled one.
     */
    private var handledRedirect = false
    private val tag = "WebViewActivity"

    /**
     * @suppress
     */
    private val logger: Logger2 by inject()

    /**
     * @suppress
     */
    private val citrixAuthWebViewSchemeProvider: AuthRedirectHelper by inject()


    override fun onCreate(savedInstanceState: Bundle?) {
        logger.logInfo(tag, "onCreate() called!!")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val url = Intent.getStringExtra(getIntent(), "web_view_url")
        // The cast throws if the extra is missing, so every launcher must supply an AuthType.
        authType = Intent.getSerializableExtra(getIntent(), "auth_type") as AuthType
        storeUrl = Intent.getStringExtra(getIntent(), "extra_store_url")

        browserView = findViewById(R.id.browser_view)

        // inflate the webview
        webView = citrix.android.view.View.findViewById(layoutInflater.inflate(
                R.layout.browser_webview,
                null
        ), R.id.webView)
        browserView.attachWebView(webView) // attach a webview instance
        browserView.setBrowserViewCloseCallback(this)

        // apply the configuration settings to the webview
        val webSettings: WebSettings = webView.settings
        // This must follow the browserView assignment, since the clients take browserView. It must
        // also precede loadUrl, so that even the first page is checked for the redirect.
        configureWebView(webSettings)

        citrix.android.webkit.WebView.loadUrl(webView, url)
    }

    /**
     * The 'X' path leaves handledRedirect false, so onDestroy reports a user cancellation.
     */
    override fun onAction() {
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webSettings: WebSettings) {
        webViewClient = object : BrowserWebViewClient(browserView) {
            private fun handleUrl(uri: Uri?): Boolean {
                // Returning true stops the WebView from loading the redirect URI itself.
                val result = isRedirectUri(uri)
                if (result) {
                    logger.logWarning(tag, "!@ handling the custom url from webview client")
                    // Set before launchTokenRedirect, which finishes the activity, so onDestroy
                    // sees the success.
                    handledRedirect = true
                    launchTokenRedirect(uri)
                }
                return result
            }

            // Both overloads route to the same check, so interception works whichever one the
            // WebView calls.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = handleUrl(request?.url)

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUrl(Uri.parse(url))
            }
        }
        webViewClient.setHandleSslError(true)
        citrix.android.webkit.WebView.setWebViewClient(webView, webViewClient)
        webView.webChromeClient = BrowserChromeClient(browserView)

        webSettings.javaScriptEnabled = true // allow javascript
        webSettings.loadWithOverviewMode = true // zoom out the content to fit the screen width
        webSettings.useWideViewPort = true // honour the viewport meta tag of the page
        webSettings.setSupportZoom(true) // Enable zoom
        webSettings.builtInZoomControls = true // Enable inbuilt zoom

        webSettings.setDisplayZoomControls(false) // Hide zoom controls but keep pinch to zoom enabled
        webSettings.javaScriptCanOpenWindowsAutomatically = false // This will block javascript from opening new window
        webSettings.domStorageEnabled = true //This will allow web page to store data using javascript in HTML5
        webSettings.databaseEnabled = true // Enable the database storage API

        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL // Don't automatically change text size
        webSettings.allowUniversalAccessFromFileURLs = false // Disable universal access from any origin
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE // Don't use the cache, always load from the network
    }

    @VisibleForTesting
    internal fun launchTokenRedirect(url: Uri?) {
        // The redirect is handed to TokenRedirectActivity as the intent data. Finishing afterwards
        // ends the login page.
        val customIntent = Intent.createObject(this, TokenRedirectActivity::class.java)
        Intent.setData(customIntent, url)
        Activity.startActivity(this, customIntent)
        finish()
    }

    internal fun isRedirectUri(redirectUri: Uri?): Boolean {
        // DSAUTH matches on the scheme alone. Other types match the full redirect URI built from
        // storeUrl.
        val compareVal: String = if (authType == AuthType.DSAUTH) citrixAuthWebViewSchemeProvider.getRedirectScheme()
                                else citrixAuthWebViewSchemeProvider.getRedirectUri(storeUrl)

        // The prefix test ignores case, so a differently cased redirect still matches. A null URI
        // never matches.
        return (redirectUri?.toString()?.startsWith(compareVal, true) == true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // closed before a redirect uri was received: report the login as cancelled
        if(!handledRedirect){
            // The failure event depends on authType, so the DSAUTH and OIDC flows each receive
            // their own cancellation.
            if(authType == AuthType.DSAUTH){
                EventBus.publish(AuthEvents.EventDSAuthTokenFetchFailure(LoginCancelledByUser("Login cancelled by user...")))
            } else {
                EventBus.publish(AuthEvents.EventOIDCCodeFetchFailure(LoginCancelledByUser("Login cancelled by user...")))
            }
        }
    }

    companion object
}
