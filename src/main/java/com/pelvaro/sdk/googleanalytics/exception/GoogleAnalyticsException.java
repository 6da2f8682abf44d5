package com.pelvaro.sdk.googleanalytics.exception;

/**
 * Google Analytics could not be set up.
 */
public class GoogleAnalyticsException extends RuntimeException {

    public GoogleAnalyticsException(String message) {
        super(message);
    }
}
