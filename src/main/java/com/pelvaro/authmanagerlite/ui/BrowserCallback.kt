/*
 * Declares the listener that browser components call to report page progress, URL loads, and SSL
 * or load failures.
 */
package com.pelvaro.authmanagerlite.ui

import android.net.http.SslError
import android.webkit.WebView

interface BrowserCallback {
    fun onProgressChanged(view: WebView?, newProgress: Int)

    fun onPageStarted(url: String?)

    fun onPageFinished(url: String?)

    fun onUrlLoad(url: String?)

    fun onSslError(error: SslError)

    fun onReceivedError(description: String)
}
