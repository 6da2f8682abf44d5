/*
 * Wraps the imported WebView base so it accepts only Browser-typed clients, keeps references to
 * them for callers, and reports both loadUrl overloads to a registered BrowserCallback.
 */
package com.pelvaro.authmanagerlite.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import citrixSuper.android.webkit.WebView

open class BrowserWebView : WebView {

    private var browserCallback: BrowserCallback? = null
    private var webViewClient: BrowserWebViewClient? = null
    private var chromeClient: BrowserChromeClient? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Returns null until setWebChromeClient has accepted a client.
     */
    open fun getBrowserChromeClient() = chromeClient

    open fun getBrowserWebViewClient() = webViewClient

    override fun loadUrl(url: String?) {
        // onUrlLoad fires once the load has been requested, not when the page finishes. Nothing is
        // sent if no callback is set.
        super.loadUrl(url)
        browserCallback?.onUrlLoad(url)
    }

    override fun loadUrl(url: String?, additionalHttpHeaders: MutableMap<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        browserCallback?.onUrlLoad(url)
    }

    open fun setBrowserCallback(callback: BrowserCallback) {
        browserCallback = callback
    }

    override fun setWebChromeClient(client: WebChromeClient) {
        // A wrong client type throws before the field or super is touched, so the previously set
        // client stays active.
        if (client !is BrowserChromeClient) {
            throw IllegalArgumentException("client should be of the type BrowserChromeClient")
        }
        chromeClient = client
        super.setWebChromeClient(client)
    }

    override fun setWebViewClient(client: WebViewClient) {
        // The same type check as above applies here, for BrowserWebViewClient.
        if (client !is BrowserWebViewClient) {
            throw IllegalArgumentException("client should be of the type BrowserWebViewClient")
        }
        webViewClient = client
        super.setWebViewClient(client)
    }
}
