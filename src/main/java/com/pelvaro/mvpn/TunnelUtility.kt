/*
 * Static helpers around MicroVPNSDK: a main-thread test, opening a tunnelled URLConnection,
 * enabling tunnelling on a WebView, and deciding whether tunnelling applies. Some SDK exceptions
 * are turned into an IOException or a false result, so callers deal with standard outcomes.
 */
package com.pelvaro.mvpn

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient

import com.pelvaro.Log
import com.pelvaro.mvpn.api.MicroVPNSDK
import com.pelvaro.mvpn.exception.ClientConfigurationException
import com.pelvaro.mvpn.exception.MvpnException
import com.pelvaro.mvpn.exception.NetworkTunnelNotStartedException

import java.io.IOException
import java.net.URL
import java.net.URLConnection

import kotlin.jvm.JvmStatic

object TunnelUtility {

    @JvmStatic
    fun isMainThread(): Boolean {
        // Thread ids are unique among live threads, so equal ids mean the caller is the main
        // looper's thread.
        return Looper.getMainLooper().thread.id == Thread.currentThread().id
    }

    /**
     * Initialize tunnel connection for given Url.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun tunnelUrlConnection(context: Context, url: URL): URLConnection {
        try {
            return MicroVPNSDK.createURLConnection(context, url)
        } catch (e: ClientConfigurationException) {
            Log.e(TunnelConstants.TAG, "ClientConfigurationException occurred while creating TunnelUrlConnection, $e")
            throw IOException("ClientConfigurationException occurred")
        } catch (e: NetworkTunnelNotStartedException) {
            Log.e(TunnelConstants.TAG, "NetworkTunnelNotStartedException occurred while creating TunnelUrlConnection, $e")
            throw IOException("NetworkTunnelNotStartedException occurred")
        }
    }

    /**
     * @param context       :           Context
     * @param webView       :           WebView, To use Tunnel Connection for WebView URL.
     * @param webViewClient :           WebViewClient, App developer's WebViewClient.
     * @return :            Tunnel connection status
     */
    @JvmStatic
    fun enableWebViewTunnelling(context: Context, webView: WebView, webViewClient: WebViewClient?): Boolean {
        var success = true
        try {
            if (webViewClient != null) {
                MicroVPNSDK.enableWebViewObjectForNetworkTunnel(context, webView, webViewClient)
            } else {
                MicroVPNSDK.enableWebViewObjectForNetworkTunnel(context, webView)
            }
        } catch (e: NetworkTunnelNotStartedException) {
            Log.e(TunnelConstants.TAG, "NetworkTunnelNotStartedException occurred while enabling WebView tunnelling, " + e.message)
            success = false
        } catch (e: MvpnException) {
            Log.e(TunnelConstants.TAG, "MvpnException occurred while enabling WebView tunnelling, " + e.message)
            success = false
        }

        return success
    }

    /**
     * This API is used to check whether to tunnel or not.
     */
    @JvmStatic
    fun canTunnel(context: Context): Boolean {
        // Both conditions must hold, and because && short-circuits, the SDK-mode query is skipped
        // when Web SSO is disabled.
        return MicroVPNSDK.isWebSSOEnabled(context) && MicroVPNSDK.isSDKMode(context)
    }
}
