package com.pelvaro.mvpn.helper;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

/**
 * Process-wide tunnel state: the last TunnelState, the running proxy, the SDK mode the tunnel was
 * started in, and the Messenger of the last startTunnel caller, which gets the status messages.
 */
public class TunnelState2 {
    private static final String TAG = "MVPN-TunnelState";
    private static TunnelState tunnelState = HelperLogger.getDefaultState();
    private static MvpnProxy mvpnProxy;
    private static VpnSdkMode vpnSdkMode = VpnSdkMode.APACHE_HTTP;
    private static Messenger messenger;

    private TunnelState2() {
    }

    public static synchronized void setTunnelState(Context context, TunnelState state) {
        tunnelState = state;
    }

    public static synchronized TunnelState getTunnelState() {
        return tunnelState;
    }

    public static synchronized void setMvpnProxy(MvpnProxy proxy) {
        mvpnProxy = proxy;
    }

    public static synchronized MvpnProxy getMvpnProxy() {
        return mvpnProxy;
    }

    public static synchronized void setVpnSdkMode(VpnSdkMode mode) {
        vpnSdkMode = mode;
    }

    public static synchronized VpnSdkMode getVpnSdkMode() {
        return vpnSdkMode;
    }

    public static synchronized void setMessenger(Messenger caller) {
        messenger = caller;
    }

    /** Sends to the last caller's Messenger; with none, the message is only logged. */
    public static void sendMessage(Message message) {
        Messenger target;
        synchronized (TunnelState2.class) {
            target = messenger;
        }
        if (target == null) {
            HelperLogger.instance.warning(TAG, "No messenger for status " + message.what);
            return;
        }
        try {
            target.send(message);
        } catch (RemoteException e) {
            HelperLogger.instance.error(TAG, "Failed to send status " + message.what + ": " + e.getMessage());
        }
    }
}
