/*
 * Relays each WebView progress update to the given BrowserCallback, after the default
 * WebChromeClient handling has run.
 */
package com.pelvaro.authmanagerlite.ui

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.CallSuper

open class BrowserChromeClient(private val browserCallback: BrowserCallback) : WebChromeClient() {
    /**
     * Subclasses overriding this must call super, or the callback stops getting progress.
     */
    @CallSuper
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        browserCallback.onProgressChanged(view, newProgress)
    }
}
