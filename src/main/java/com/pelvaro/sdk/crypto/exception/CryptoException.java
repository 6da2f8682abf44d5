package com.pelvaro.sdk.crypto.exception;

/**
 * A failure of the SDK's crypto layer (a missing algorithm, a bad key, data that does not decrypt).
 */
public class CryptoException extends Exception
{
    public CryptoException(String message)
    {
        super(message);
    }

    public CryptoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
