package com.pelvaro.mvpn

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import android.os.Messenger

import androidx.annotation.VisibleForTesting

import com.pelvaro.Log
import com.pelvaro.mvpn.api.MicroVPNSDK

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.lang.ref.WeakReference

/**
 * <p>
 * Starts the tunnel (if needed) and reports the result to a [Callback].
 * In your activity onCreate, you can use it as follows:
 * tunnelInitializer = TunnelInitializer(this, callback)
 * tunnelInitializer.tunnel()
 * <p>
 * Before loading a URL, check tunnelInitializer.canProceed(); a WebView can be
 * tunnelled with TunnelUtility.enableWebViewTunnelling(context, webView, webViewClient).
 */

class TunnelInitializer
/**
 * Constructor.
 */
(private val mContext: Context,
 callback: Callback?) {

    // The setter is open for tests. Otherwise it changes only in tunnel() and in the result
    // callback.
    @set:VisibleForTesting
    var tunnelState: TunnelState

    // Weak, so a pending tunnel start does not keep the callback's owner alive. If it has been
    // collected, the result still updates tunnelState but is not reported.
    private val mReference: WeakReference<Callback?>

    init {
        // NOT_REQUIRED until tunnel() runs, so canProceed is true for callers that never start a
        // tunnel.
        this.tunnelState = TunnelState.NOT_REQUIRED
        this.mReference = WeakReference(callback)
    }

    fun tunnel() {
        // Set before the check, so canProceed returns false while a start is pending.
        this.tunnelState = TunnelState.STARTED
        val isTunnelAlreadyRunning: Boolean = MicroVPNSDK.isNetworkTunnelRunning(mContext)

        if (isTunnelAlreadyRunning) {

            Log.d(TunnelConstants.TAG, "TunnelInitializer.tunnel(), Tunnel is already established")
            this.tunnelState = TunnelState.TUNNELLED
            val callback = mReference.get()
            callback?.onTunnelEstablished()
        } else {
            Log.d(TunnelConstants.TAG, "TunnelInitializer.tunnel(), Establishing tunnel")

            // The start is scheduled on the main thread because tunnelInternal throws anywhere
            // else.
            Completable.fromAction { tunnelInternal() }.subscribeOn(AndroidSchedulers.mainThread()).subscribe()
        }
    }

    @VisibleForTesting
    fun tunnelInternal() {
        // TunnelHandler binds to the current thread's looper, so results must arrive on the main
        // thread.
        if (!TunnelUtility.isMainThread()) {
            throw IllegalStateException("tunnelInternal() should be called from the Main thread")
        }

        val tunnelHandler = TunnelHandler(object : Handler.Callback {

            override fun handleMessage(msg: Message): Boolean {

                Log.i(TunnelConstants.TAG, "In internal handle message")
                val value = msg.what

                Log.i(TunnelConstants.TAG, "Value obtained $value")
                val callback = mReference.get()

                when (value) {

                    TunnelHandler.Companion.SUCCESS -> {
                        tunnelState = TunnelState.TUNNELLED
                        callback?.onTunnelEstablished()
                    }

                    TunnelHandler.Companion.SESSION_EXPIRED -> {
                        // Session expiry also sets FAILED, so canProceed treats it like any
                        // other failure.
                        tunnelState = TunnelState.FAILED
                        callback?.onSessionExpired()
                    }

                    else -> {
                        tunnelState = TunnelState.FAILED
                        callback?.onFailure()
                    }
                }
                // True marks the message as handled.
                return true
            }
        })
        startTunnel(mContext, Messenger(tunnelHandler))
    }

    fun canProceed(): Boolean {
        // Only STARTED blocks. After a failure or expiry, loading may still go ahead.
        val canLoadUrl = this.tunnelState == TunnelState.TUNNELLED || this.tunnelState == TunnelState.NOT_REQUIRED || this.tunnelState == TunnelState.FAILED
        Log.d(TunnelConstants.TAG, "TunnelInitializer.canProceed(), canLoadUrl : $canLoadUrl, tunnelState : $tunnelState")
        return canLoadUrl
    }

    /**
     * Starts tunnelling through MicroVPNSDK, using the Activity overload
     * when the given context is an Activity.
     */
    private fun startTunnel(context: Context, messenger: Messenger) {
        Log.i(TunnelConstants.TAG, "Starting tunnel")
        // Both branches read the same, but the smart cast in this branch selects the Activity
        // overload.
        if (context is Activity) {
            MicroVPNSDK.startTunnel(context, messenger)
        } else {
            MicroVPNSDK.startTunnel(context, messenger)
        }
    }

    enum class TunnelState {
        NOT_REQUIRED,
        STARTED,
        TUNNELLED,
        FAILED
    }

    /**
     * Interface to callback when tunnel connection is established.
     */
    interface Callback {

        fun onTunnelEstablished()

        fun onFailure()

        fun onSessionExpired()
    }
}
