package com.pelvaro.authmanagerlite.customtab

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import citrix.android.content.Intent
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.R
import com.pelvaro.authmanagerlite.common.logging.Logger2
import org.koin.core.inject

/**
 * Simple Logout webview activity
 */
internal class DSAuthLogoutWebViewActivity : AppCompatActivity(), AMLKoinComponent, ActivityFinisher {

    private val tag = "WebViewLogout"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dsauth_logout_activity)

        val url = Intent.getStringExtra(getIntent(), "extra_launch_url")
        val webView = findViewById<View>(R.id.webview) as WebView
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        citrix.android.webkit.WebView.setWebViewClient(webView, webViewClient)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        logger.logWarning(tag, "!@ loading logout url.. ")
        // The URL extra is loaded as read, even when absent.
        citrix.android.webkit.WebView.loadUrl(webView, url)
    }

    /**
     * @suppress
     */
    private val logger: Logger2 by inject()

    /**
     * This activity is passed as the ActivityFinisher, so the client can end the logout page
     * through onNavigationFinished(). The property is set at construction, before onCreate reads it.
     */
    private val webViewClient: WebViewClient = NavigationWebViewClient(this)

    /**
     * Finishes this activity.
     */
    override fun onNavigationFinished() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // only 'back' in actionbar
        if (item != null && item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item);
    }

    companion object
}
