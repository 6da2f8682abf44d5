/*
 * Holds the log tag shared by the tunnel-expiry classes.
 */
package com.pelvaro.browser.mvpn

object TunnelConstant {

    const val TAG = "MVPN-SecureWeb"

}
