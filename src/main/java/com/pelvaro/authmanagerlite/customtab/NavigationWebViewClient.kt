/*
 * Detects when a WebView has stopped navigating: a pending-navigation counter rises when a URL
 * load is taken over or a page starts, and falls when a page finishes. Each finish schedules a
 * two-second main-thread check, and the first check that finds the counter at zero calls
 * navigationFinishedCallback once, then sets isDelayFinished.
 */
package com.pelvaro.authmanagerlite.customtab

import android.graphics.Bitmap
import android.webkit.WebView
import citrix.android.util.Log
import citrixSuper.android.webkit.WebViewClient
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import java.util.concurrent.TimeUnit
import kotlin.Lazy
import kotlin.math.max

class NavigationWebViewClient(
    val navigationFinishedCallback: ActivityFinisher
) : WebViewClient(), AMLKoinComponent {

    private val loggerLazy: Lazy<Logger2> = getKoin().rootScope.let { rootScope -> lazy { rootScope.get<Logger2>() } }
    private val logger get() = loggerLazy.value

    private val logTag = "WebviewNavigation"

    // Number of navigations that have started but not yet finished
    @Volatile
    private var pendingRequests = 0

    // Set once the navigation-finished callback has been invoked
    @Volatile
    var isDelayFinished = false

    private fun scheduleNavigationFinished() {
        Log.i(logTag, "!@ delayNavigationFinished starts...")
        Completable.timer(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe(object : DisposableCompletableObserver() {
                override fun onComplete() {
                    // Rechecks on firing: a navigation begun during the two seconds leaves
                    // pendingRequests above zero, so this timer does nothing and the next
                    // onPageFinished schedules another.
                    if (pendingRequests == 0 && !isDelayFinished) {
                        logger.logWarning(logTag, "!@ finished delayNavigationFinished...")
                        navigationFinishedCallback.onNavigationFinished()
                        isDelayFinished = true
                    }
                }

                override fun onError(e: Throwable) {
                    logger.logError(logTag, "!@ error delayNavigationFinished $e")
                }
            });
    }

    /**
     * Counts the navigation, loads it in this same view, and returns true so the WebView does not
     * also load it.
     */
    override fun ctx_shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
        pendingRequests++
        citrix.android.webkit.WebView.loadUrl(view, urlNewString)
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // max keeps a count already raised by the override from being raised again: 1 stays 1, 0
        // becomes 1.
        pendingRequests = max(pendingRequests, 1)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        pendingRequests--

        if (!isDelayFinished) {
            scheduleNavigationFinished()
        }
    }
}
