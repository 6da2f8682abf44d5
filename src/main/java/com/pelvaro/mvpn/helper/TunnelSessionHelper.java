package com.pelvaro.mvpn.helper;

import com.pelvaro.mvpn.event.SessionEvent;
import com.pelvaro.sdk.appcore.model.TunnelState;

/**
 * Keeps the running proxy in step with each session event: a state whose socket listens
 * publishes its port and proxy id, any other state withdraws the proxy.
 */
public class TunnelSessionHelper {

    private TunnelSessionHelper() {
    }

    public static void onSessionEvent(SessionEvent sEvent) {
        TunnelState state = sEvent.getTunnelState();
        HelperLogger.logger.debug5("Session event " + sEvent.getStatusCode());
        if (state != null && state.isMitmSocketListening() && !state.isNsgCookieExpired()) {
            TunnelState2.setMvpnProxy(new MvpnProxy(state.getProxyPort(), state.getProxyId()));
        } else {
            TunnelState2.setMvpnProxy(null);
        }
    }
}
