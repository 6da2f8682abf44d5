package com.pelvaro.mvpn.exception;

/**
 * A tunnelled object was asked for while no tunnel runs.
 */
public class NetworkTunnelNotStartedException extends MvpnException {
    public NetworkTunnelNotStartedException(String message) {
        super(message);
    }
}
