package com.pelvaro.mvpn.exception;

/**
 * The app has no usable tunnel configuration.
 */
public class ClientConfigurationException extends MvpnException {
    public ClientConfigurationException(String message) {
        super(message);
    }
}
