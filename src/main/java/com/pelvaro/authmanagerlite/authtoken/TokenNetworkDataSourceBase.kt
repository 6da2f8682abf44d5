/*
 * Runs a blocking Retrofit token request and routes its outcome. A 200 response goes to the
 * subclass's handleResponse. Any other code, or a thrown exception, is reported through
 * onResponseError and then falls back to SSP. startAuth subscribes to two EventBus event types on
 * the injected IO scheduler, then passes the auth URL, params and store URL to the injected
 * AuthResultCallback, so results and failures arrive at subclass hooks. fallbackToSsp tears down
 * those subscriptions, releases the latch that awaitLatch blocks on, and sends the switch event to
 * the client dependency.
 */
package com.pelvaro.authmanagerlite.authtoken

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.AppStateProvider
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.contracts.AuthResultCallback
import com.pelvaro.authmanagerlite.common.EventBus
import com.pelvaro.authmanagerlite.common.SdkVersionChecker
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.common.logging.Event
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.EventConstant
import com.pelvaro.authmanagerlite.data.model.AuthType
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import org.koin.core.inject
import org.koin.core.qualifier.named
import retrofit2.Call
import retrofit2.Response
import java.util.concurrent.CountDownLatch

abstract class TokenNetworkDataSourceBase : AMLKoinComponent {

    private val TAG = "TokenNetworkDataSourceBase"

    private val logger: Logger2 by inject()
    private val buildUtils: SdkVersionChecker by inject()
    private val appStateHelper: AppStateProvider by inject()
    private val authLogin: AuthResultCallback by inject()
    protected val amlClientDependency: IAMLClientDependency by inject(named("amlClientDependencyWrapper"))
    protected val scheduler: Scheduler by inject(named("schedulerIO"))

    private var disposables: CompositeDisposable = CompositeDisposable()
    private var countDownLatch: CountDownLatch = CountDownLatch(1)

    /**
     * call.execute() runs synchronously on the calling thread. Any exception from it or from
     * processResponse, including one thrown inside handleResponse, is reported and ends in
     * fallbackToSsp.
     */
    protected fun executeCall(call: Call<String>, responseParseNeeded: Boolean) {
        try {
            val response = call.execute()
            processResponse(response, responseParseNeeded)
        } catch (ex: Exception) {
            logger.logError(TAG, "!@ exception in execute $ex")
            onResponseError(ex)
            fallbackToSsp()
        }
    }

    private fun processResponse(response: Response<String>, responseParseNeeded: Boolean) {
        val responseCode = response.code()
        logger.logWarning(TAG, "!@ processResponse response code ${response.code()}")
        // Only exactly 200 counts as success; for example, 204 or 302 is reported as
        // UnexpectedResponseCode and triggers the fallback.
        if (responseCode != 200) {
            onResponseError(UnexpectedResponseCode(response.code()))
            logger.logError(TAG, "Unexpected response code from server ${response.code()}")
            fallbackToSsp()
        } else {
            handleResponse(response, responseParseNeeded)
        }
    }

    protected abstract fun handleResponse(response: Response<String>, responseParseNeeded: Boolean)

    protected abstract fun getAuthUrl(): String

    protected abstract fun onResponseError(err: Throwable)

    protected abstract fun getAuthParams(): AuthType

    // False only when running on Android Q or later while the app is in the background.
    protected fun isBackgroundRecoveryNeeded(): Boolean {
        val androidqorlater = buildUtils.isQOrLater()
        val appinbackground = appStateHelper.isAppInBackground()
        logger.logWarning(TAG,
            "!@ androidqorlater $androidqorlater appinbackground $appinbackground")
        // For example, Q or later in the foreground gives true, and pre-Q in the background also
        // gives true.
        return !androidqorlater || !appinbackground
    }

    protected fun fallbackToSsp() {
        // After dispose() the composite cannot hold new subscriptions, which is why subscribe()
        // replaces a disposed one instead of reusing it.
        disposables.dispose()
        // Counting down an already released latch does nothing further, so a second fallback only
        // repeats the dispose and the event.
        countDownLatch.countDown()
        amlClientDependency.onEvent(EventConstant.CONTROL_SWITCH_AUTHTO_SSP)
    }

    // A released latch is replaced before the work that releases it starts, so a release that
    // comes before awaitLatch() is not lost.
    protected fun resetLatch() {
        if (countDownLatch.count == 0L) {
            countDownLatch = CountDownLatch(1)
        }
    }

    // Blocks until fallbackToSsp() releases the latch.
    protected fun awaitLatch() {
        countDownLatch.await()
    }

    private fun subscribe() {
        // A disposed composite would immediately dispose anything added to it, so it is replaced.
        // Otherwise clear() drops the observers from an earlier startAuth, so each call leaves
        // exactly one pair of observers.
        if (disposables.isDisposed) disposables = CompositeDisposable() else disposables.clear()

        // Successful payloads are delivered to onStoreUrl on the scheduler's thread, and a stream
        // error goes to onError.
        disposables.add(
            EventBus.observe(getResultClass())
                .observeOn(scheduler)
                .subscribe({ storeUrlResult -> this.onStoreUrl(storeUrlResult.getPayload()) },
                    { err ->
                        this@TokenNetworkDataSourceBase.onError(err)
                    })
        )

        // Failure events hand their Throwable payload to onStoreUrlError through the same
        // scheduler, with stream errors again going to onError.
        disposables.add(
            EventBus.observe(getThrowableResultClass())
                .observeOn(scheduler)
                .subscribe({ throwableResult -> this.onStoreUrlError(throwableResult.getPayload()) },
                    { err ->
                        this@TokenNetworkDataSourceBase.onError(err)
                    })
        )
    }

    protected abstract fun onStoreUrl(storeUrl: String)

    protected abstract fun onStoreUrlError(err: Throwable)

    protected abstract fun onError(err: Throwable)

    protected abstract fun getResultClass(): Class<out Event<String>>

    protected abstract fun getThrowableResultClass(): Class<out Event<Throwable>>

    protected fun startAuth(storeUrl: String) {
        // Subscribing before onAuthResult is called lets result events raised by that call reach
        // this instance's hooks.
        subscribe()
        authLogin.onAuthResult(getAuthUrl(), getAuthParams(), storeUrl)
    }
}
