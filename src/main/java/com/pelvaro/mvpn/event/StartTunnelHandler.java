/*
 * Applies a start-tunnel event. It records the event's tunnel state, notifies the session helper,
 * then posts a message whose what code is the event's status code.
 */
package com.pelvaro.mvpn.event;

import android.os.Message;

import com.pelvaro.mvpn.helper.HelperLogger;
import com.pelvaro.mvpn.helper.TunnelSessionHelper;
import com.pelvaro.mvpn.helper.TunnelState2;

public class StartTunnelHandler extends EventHandler {
    protected static StartTunnelHandler instance = null;

    /**
     * Singleton. Constructor is private
     */
    private StartTunnelHandler() {

    }

    public static Message buildStartTunnelMessage(SessionEvent sEvent) {
        HelperLogger.logger.info("Start Tunnel Status = " + sEvent.getStatusCode().getValue());
        // No target handler is set, and the status code value becomes the message's what field.
        return Message.obtain(null, sEvent.getStatusCode().getValue());
    }

    public static synchronized StartTunnelHandler getInstance() {
        if (instance == null) {
            instance = new StartTunnelHandler();
        }
        return instance;
    }

    public void startTunnel(SessionEvent sEvent) {
        TunnelState2.setTunnelState(sEvent.getContext(), sEvent.getTunnelState());
        // The helper is notified before the message goes out, the same order used on session
        // expiry.
        TunnelSessionHelper.onSessionEvent(sEvent);
        TunnelState2.sendMessage(buildStartTunnelMessage(sEvent));

    }
}
