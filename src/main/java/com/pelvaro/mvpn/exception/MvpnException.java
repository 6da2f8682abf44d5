package com.pelvaro.mvpn.exception;

/**
 * Base of the micro-VPN API's checked exceptions.
 */
public class MvpnException extends Exception {
    public MvpnException(String message) {
        super(message);
    }
}
