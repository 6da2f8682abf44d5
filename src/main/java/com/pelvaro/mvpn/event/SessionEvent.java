/*
 * Carries the context, tunnel state and status code of one tunnel event as fixed values.
 */
package com.pelvaro.mvpn.event;

import android.content.Context;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.sdk.appcore.model.TunnelState;

/**
 * A tunnel event: where it happened, the tunnel's state and the status to report.
 */
public class SessionEvent {
    private final Context context;
    /**
     * The state at the time of the event; a failed start carries the default state here.
     */
    private final TunnelState tunnelState;
    /**
     * The code reported to the caller; ResponseStatusCode gives its number.
     */
    private final ResponseStatusCode statusCode;

    public SessionEvent(Context context, TunnelState tunnelState, ResponseStatusCode statusCode) {
        this.context = context;
        this.tunnelState = tunnelState;
        this.statusCode = statusCode;
    }

    public Context getContext() {
        return context;
    }

    public TunnelState getTunnelState() {
        return tunnelState;
    }

    public ResponseStatusCode getStatusCode() {
        return statusCode;
    }
}
