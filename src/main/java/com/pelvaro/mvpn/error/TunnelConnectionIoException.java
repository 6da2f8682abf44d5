/*
 * Marks IO failures on the tunnel connection, carrying only a message.
 */
package com.pelvaro.mvpn.error;

public class TunnelConnectionIoException extends TunnelIoException {

    public TunnelConnectionIoException(String message) {
        super(message);
    }
}
