/*
 * Holds the shared log tag that the tunnel classes write under.
 */
package com.pelvaro.mvpn

object TunnelConstants {

    const val TAG = "MVPN-SecureApps"
}
