/*
 * Handles a session-expiry event by tearing down tunnel state and then posting a SESSION_EXPIRED
 * message. The handler is a lazily created singleton reached through getInstance.
 */
package com.pelvaro.mvpn.event;

import android.os.Message;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.connection.ConnectionParams;
import com.pelvaro.mvpn.helper.HelperLogger;
import com.pelvaro.mvpn.helper.MvpnProxy;
import com.pelvaro.mvpn.helper.TunnelSessionHelper;
import com.pelvaro.mvpn.helper.TunnelState2;
import com.pelvaro.mvpn.mitm.ProxyServer;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

public class SessionExpiryHandler extends EventHandler {

    protected static SessionExpiryHandler instance = null;

    /**
     * Singleton. Constructor is private
     */
    private SessionExpiryHandler() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SessionExpiryHandler getInstance() {
        if (instance == null) {
            instance = new SessionExpiryHandler();
        }
        return instance;
    }

    /**
     * It handles session expiry event (SESSION_EXPIRY)
     * @param sEvent the session event
     */
    public void handleSessionExpiry(SessionEvent sEvent) {
        HelperLogger.logger.info("Session Expired!!!");
        // Records the event's state first. It is overwritten with the default state below, once
        // the proxy has been cleared.
        TunnelState2.setTunnelState(sEvent.getContext(),sEvent.getTunnelState());

         Message message =
                Message.obtain(null, ResponseStatusCode.SESSION_EXPIRED.getValue());
         TunnelState2.setMvpnProxy((MvpnProxy) null);
         TunnelState2.setTunnelState(sEvent.getContext(), HelperLogger.getDefaultState());
        // Non-APACHE_HTTP modes reset the connection parameters. APACHE_HTTP mode stops the proxy
        // server instead.
        if (!(TunnelState2.getVpnSdkMode().equals(VpnSdkMode.APACHE_HTTP))) {
            ConnectionParams.reset();
        } else {
            ProxyServer.stop();
        }
        TunnelSessionHelper.onSessionEvent(sEvent);
        // Sent last, so the expiry notice follows all cleanup and the session helper callback.
        TunnelState2.sendMessage(message);
    }
}
