package com.pelvaro.sdk.auth.exception;

/**
 * A failure to get an authentication token.
 */
public class AuthenticationException extends Exception
{
    public AuthenticationException(String message)
    {
        super(message);
    }
}
