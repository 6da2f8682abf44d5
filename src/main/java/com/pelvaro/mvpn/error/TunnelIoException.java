package com.pelvaro.mvpn.error;

import java.io.IOException;

/**
 * Indicates that an IO error has occurred in the tunnel.
 */
public class TunnelIoException extends IOException {

    /**
     * Constructor.
     *
     * @param message exception message
     */
    public TunnelIoException(String message) {
        // As an IOException, it passes through methods declared to throw IOException.
        super(message);
    }

}
