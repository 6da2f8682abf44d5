package com.pelvaro.sdk.appcore.exception;

/**
 * A failure of a MAM SDK call. Unchecked: callers pass it in results or let it propagate.
 */
public class MamSdkException extends RuntimeException
{
    public MamSdkException(String message)
    {
        super(message);
    }

    public MamSdkException(Throwable cause)
    {
        super(cause);
    }
}
