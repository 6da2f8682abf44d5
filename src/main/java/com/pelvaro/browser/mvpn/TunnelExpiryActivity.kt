package com.pelvaro.browser.mvpn

import android.content.Context
import android.os.Bundle

import com.pelvaro.Log
import com.pelvaro.browser.BaseActivity
import com.pelvaro.browser.R
import com.pelvaro.mvpn.TunnelInitializer
import com.pelvaro.mvpn.TunnelUtility

/**
 * Started from the expiry notification. It retries the tunnel and finishes on every outcome.
 */
class TunnelExpiryActivity : BaseActivity(), TunnelInitializer.Callback {

    /**
     * Built at construction, with this activity as both the context and the callback.
     */
    private val mTunnelInitializer = TunnelInitializer(this as Context, this)

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        setContentView(R.layout.tunnelexpirydialog)

        Log.d(TunnelConstant.TAG, "Starting: TunnelExpiryActivity")

        // When tunnelling is not possible there is nothing to retry, so the activity closes at
        // once.
        if (TunnelUtility.canTunnel(this)) {
            mTunnelInitializer.tunnel()
        } else {
            finish()
        }
    }

    /**
     * this method will be called to notify that the tunnel is now
     * established and connected.
     */
    override fun onTunnelEstablished() {
        Log.d(TunnelConstant.TAG, "TunnelExpiryActivity : Tunnel is successfully established")
        finish()
    }

    override fun onFailure() {
        Log.d(TunnelConstant.TAG, "TunnelExpiryActivity : Tunnel couldn't be established")
        finish()
    }

    /**
     * This method will be called to notify that a session expiry event has occurred.
     */
    override fun onSessionExpired() {
        Log.d(TunnelConstant.TAG, "TunnelExpiryActivity : Session expired while establishing tunnel")
        // An expiry during the retry posts the notification again, so the user can try later.
        TunnelNotificationUtility.notifyTunnelExpiry(this)
        finish()
    }
}
