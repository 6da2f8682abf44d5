/*
 * A WebViewClient that tracks whether the current page loaded over a secure connection and
 * forwards page start, page finish, SSL-error and main-page error events to a BrowserCallback.
 * Hosts that raised an SSL error are remembered, so a later page start on the same host is still
 * reported as insecure. SSL errors are cancelled here only after setHandleSslError(true) has been
 * called.
 */
package com.pelvaro.authmanagerlite.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.annotation.CallSuper
import citrix.java.net.URL
import citrixSuper.android.webkit.WebViewClient
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import java.net.MalformedURLException
import java.util.HashSet
import org.koin.core.inject

open class BrowserWebViewClient(private val browserCallback: BrowserCallback) : WebViewClient(), AMLKoinComponent {

    private var currentUrl: String? = null
    private var handleSslError = false
    private var connectionSecured = true
    /**
     * Hosts that have raised an SSL error; nothing in this class removes entries, so a host stays
     * marked insecure for this client's lifetime.
     */
    private var sslErrorHosts = HashSet<String>()

    private val logger by inject<Logger2>()

    private val logTag = "BrowserWebViewClient"

    /**
     * Sets whether or not this WebViewClient is responsible for handling
     * SslErrors
     *
     * @param b true if this WebViewClient should handle SslErrors, false otherwise
     */
    open fun setHandleSslError(b: Boolean) {
        handleSslError = b
    }

    /**
     * @return true if secured connection
     */
    open fun isConnectionSecured(): Boolean {
        return connectionSecured
    }

    @CallSuper
    override fun ctx_onReceivedSslError(webView: WebView?, sslErrorHandler: SslErrorHandler?, sslError: SslError?) {
        if (sslError == null) return
        var host = ""
        // Without a URL the host is unknown, so the error is neither recorded nor forwarded.
        if (sslError.url != null)
            host = extractHost(sslError.url!!)
        else return
        logger.logError(
            logTag, "onReceivedSslError for host : $host," +
                    " handleSSLError : $handleSslError, primaryError : ${sslError.primaryError}"
        )
        connectionSecured = false
        sslErrorHosts.add(host)
        browserCallback.onSslError(sslError)
        // When handling is off, neither cancel nor proceed is called here, leaving the decision to
        // other code.
        if (handleSslError && sslErrorHandler != null) {
            sslErrorHandler.cancel()
        }
    }

    @CallSuper
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        browserCallback.onPageFinished(url)
    }

    @CallSuper
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        currentUrl = url
        val host = extractHost(url)
        connectionSecured = !URLUtil.isHttpUrl(url) && !sslErrorHosts.contains(host)
        logger.logInfo(logTag, "onPageStarted, isConnectionSecured : $connectionSecured")
        browserCallback.onPageStarted(url!!)
    }


    @CallSuper
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        logger.logError(logTag, "onReceivedError, error: ${error?.description}")
        // Only errors for the page's own URL reach the callback; subresource failures such as
        // images are only logged.
        if (currentUrl != null && (currentUrl == request?.url?.toString())) {
            browserCallback.onReceivedError(error?.description.toString())
        }
    }

    /**
     * A malformed URL yields an empty host instead of an exception.
     */
    private fun extractHost(url: String?): String {
        return try {
            URL.getHost(URL.createObject(url))
        } catch (e: MalformedURLException) {
            ""
        }
    }
}
