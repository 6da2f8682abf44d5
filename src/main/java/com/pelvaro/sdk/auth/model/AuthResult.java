/*
 * Carries the outcome of one token request: AuthSDK sets the token on success and leaves it null
 * with an exception otherwise.
 */
package com.pelvaro.sdk.auth.model;

/**
 * A token, or the failure to get one.
 */
public class AuthResult
{
    private final Object token;
    private final Exception exception;

    public AuthResult(Object token, Exception exception)
    {
        this.token = token;
        this.exception = exception;
    }

    public Object getToken()
    {
        return token;
    }

    public Exception getException()
    {
        return exception;
    }
}
