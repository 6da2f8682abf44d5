/*
 * Translates the numeric status that MicroVPNSDK sends back through a Messenger into one of three
 * outcome codes, and passes that code on to a forwarding callback. Each incoming message's what is
 * looked up as a ResponseStatusCode, grouped into success, failure or session expiry, and written
 * into a fresh Message for the callback given at construction. TunnelInitializer builds one
 * handler per tunnel start and reads these outcome codes in its own callback.
 */
package com.pelvaro.mvpn

import android.os.Handler
import android.os.Message

import com.pelvaro.Log
import com.pelvaro.mvpn.api.ResponseStatusCode

/**
 * Handler for Tunnel.
 */
class TunnelHandler
/**
 * Constructor for [TunnelHandler]; the result of each tunnel start is passed on to [mCallback].
 */
constructor(private val mCallback: Handler.Callback?) : Handler() {

    // Outcome codes are placed in the forwarded message's what, and receivers compare against
    // these rather than against ResponseStatusCode ids.
    companion object {

        const val SUCCESS = 0
        const val FAILED = -1
        const val SESSION_EXPIRED = 1
    }

    // Runs on the looper this Handler was bound to when built, because the no-argument Handler
    // constructor takes the constructing thread's looper. TunnelInitializer constructs it on the
    // main thread.
    override fun handleMessage(msg: Message) {
        val responseStatusCode = msg.what

        val code = ResponseStatusCode.fromId(responseStatusCode)

        val startTunnelResult: Int

        // A new Message is sent instead of the incoming one, so the callback sees only the outcome
        // code in what and none of the original fields.
        val message = Message()

        Log.i(TunnelConstants.TAG, "In handle message")

        if (code != null) {
            when (code) {

                ResponseStatusCode.START_TUNNEL_SUCCESS -> {
                    Log.i(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Tunnel started successfully!!!")
                    startTunnelResult = SUCCESS
                }

                ResponseStatusCode.START_TUNNEL_FAILED -> {
                    Log.e(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Failed to start tunnel!!!")
                    startTunnelResult = FAILED
                }

                // An already running tunnel counts as success, so the caller goes on exactly as
                // after a fresh start.
                ResponseStatusCode.TUNNEL_ALREADY_RUNNING -> {
                    Log.i(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Tunnel is already running.")
                    startTunnelResult = SUCCESS
                }

                ResponseStatusCode.SESSION_EXPIRED -> {
                    Log.i(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Session Expired!!!")
                    startTunnelResult = SESSION_EXPIRED
                }

                ResponseStatusCode.FOUND_LEGACY_MODE -> {
                    Log.e(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Cannot start tunnel for Legacy ManagementMode!!!")
                    startTunnelResult = FAILED
                }

                ResponseStatusCode.FOUND_NON_WEBSSO_MODE -> {
                    Log.e(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Cannot start tunnel for NetworkAccess mode other than Tunneled - Web SSO!!!")
                    startTunnelResult = FAILED
                }

                ResponseStatusCode.FOUND_NON_MANAGED_APP -> {
                    Log.i(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Could not retrieve policies!!! \n This could be because of the following reasons: \n\t 1. SecureHub is not installed.\n\t 2. SecureHub enrollment is not completed.\n\t 3. App is not managed through CEM.")
                    startTunnelResult = FAILED
                }

                ResponseStatusCode.NO_NETWORK_CONNECTION -> {
                    Log.e(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Failed to start tunnel. No Network!!!")
                    startTunnelResult = FAILED
                }

                else -> {
                    Log.e(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Unknown responseStatusCode : " + code)
                    startTunnelResult = FAILED
                }
            }
        } else {
            // Reached when fromId finds no matching ResponseStatusCode for the id, which is then
            // reported as FAILED, that is -1.
            Log.e(TunnelConstants.TAG, "TunnelHandler.handleMessage(), Unknown responseStatusCode : ${null}")
            startTunnelResult = FAILED
        }

        message.what = startTunnelResult

        // Without a callback the outcome is only logged. The Boolean the callback returns is
        // ignored.
        if (mCallback != null) {
            mCallback.handleMessage(message)
        }
    }
}
