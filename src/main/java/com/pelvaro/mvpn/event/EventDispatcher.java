package com.pelvaro.mvpn.event;

import lombok.NonNull;

import com.pelvaro.mvpn.helper.HelperLogger;

public class EventDispatcher {

    /** It dispatches the EventType (START_TUNNEL or SESSION_EXPIRY) to its handler
     * @param eventType the type of the event
     * @param sEvent the session event to handle
     */
    @NonNull
    public static void dispatchEvent2(EventType eventType, SessionEvent sEvent) {
        // A null eventType throws NullPointerException here, before the switch runs.
        HelperLogger.logger.debug5("Within dispatchEvent(): " +eventType.name());
        // A value without a case is silently dropped, so any new EventType needs a case here.
        switch(eventType){
            case START_TUNNEL:
                StartTunnelHandler.getInstance().startTunnel(sEvent);
                break;
            case SESSION_EXPIRY:
                SessionExpiryHandler.getInstance().handleSessionExpiry(sEvent);
                break;
            default:
                break;
        }
    }
}
