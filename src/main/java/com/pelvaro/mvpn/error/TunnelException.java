package com.pelvaro.mvpn.error;

/**
 * Checked exception for tunnel setup errors, carrying either a message or a wrapped cause.
 */
public class TunnelException extends Exception {

    /**
     * Constructor with message.
     *
     * @param message exception message
     */
    public TunnelException(String message) {
        super(message);
    }

    /**
     * Constructor with a throwable.
     *
     * @param t throwable
     */
    public TunnelException(Throwable t) {
        // Per Exception(Throwable), the cause's toString becomes this exception's message.
        super(t);
    }

}
