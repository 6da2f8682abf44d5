/*
 * Watches Custom Tabs navigation events and calls the ActivityFinisher's onNavigationFinished once
 * navigation appears settled. onNavigationEvent updates the volatile counters and flags, and
 * end-of-navigation or re-shown events schedule a delayed main-thread check that re-reads them.
 * Because navigationFinished latches true, the callback fires at most once per instance.
 */
package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import java.util.concurrent.TimeUnit
import org.koin.core.inject

class NavigationCallback(private val navigationFinishedCallback: ActivityFinisher) : CustomTabsCallback(), AMLKoinComponent {
    private val tag = "NavigationCallback"

    @Volatile
    private var navigationCount = 0

    @Volatile
    private var tabOpened = false

    @Volatile
    private var navigationFinished = false

    @Volatile
    private var tabPaused = false

    /**
     * The first TAB_SHOWN is the tab's initial appearance and schedules no check; only later
     * shows, after the tab was hidden, do.
     */
    @Volatile
    private var initialNavigation = true

    private val loggerLazy: Lazy<Logger2> = inject<Logger2>()
    private val logger: Logger2 get() = loggerLazy.value

    /**
     * Callback invoked once the custom tab's navigation is considered finished.
     */
    fun getNavigationFinishedCallback(): ActivityFinisher {
        return navigationFinishedCallback
    }

    private fun delayNavigationFinished(seconds: Long) {
        logger.logWarning(tag, "!@ delayNavigationFinished starts...")

        // Each call starts its own timer, so several checks can be pending at once; only the first
        // that passes the condition fires the callback.
        Completable.timer(seconds, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(object : DisposableCompletableObserver() {
            override fun onComplete() {
                // Conditions are read when the timer fires, not when it was scheduled. For
                // example, two starts and one finish leave navigationCount at 1, so nothing fires.
                // A TAB_HIDDEN during the delay also blocks it.
                if(navigationCount == 0 && tabOpened && !navigationFinished && !tabPaused) {
                    navigationFinished = true
                    logger.logWarning(tag, "!@ delayNavigationFinished onComplete ..")
                    getNavigationFinishedCallback().onNavigationFinished()
                }
            }

            override fun onError(e: Throwable) {
                logger.logError(tag, "!@ delayNavigationFinished error $e ..")
            }

        })
    }

    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        super.onNavigationEvent(navigationEvent, extras)
        logger.logInfo(tag, "!@ onNavigationEvent $navigationEvent ...")

        // Open navigations are counted; the finished callback fires only after a delay
        // with no navigation open, the tab opened and not hidden.
        when (navigationEvent) {
            NAVIGATION_STARTED -> {
                tabOpened = true
                // Only a start marks the tab as opened, so end events before any start cannot
                // finish navigation.
                navigationCount++
            }
            NAVIGATION_FINISHED, NAVIGATION_FAILED, NAVIGATION_ABORTED -> {
                navigationCount--
                delayNavigationFinished(5)
            }
            TAB_SHOWN -> {
                tabPaused = false
                if(!initialNavigation) {
                    delayNavigationFinished(4)
                }
                initialNavigation = false
            }
            TAB_HIDDEN -> {
                tabPaused = true
            }
        }
    }
}
