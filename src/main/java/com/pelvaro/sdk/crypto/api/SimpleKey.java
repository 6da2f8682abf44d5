/*
 * Holds key bytes: getEncoded returns the same array the constructor received, not a copy.
 */
package com.pelvaro.sdk.crypto.api;

/**
 * Raw key bytes.
 */
public class SimpleKey
{
    private final byte[] encoded;

    public SimpleKey(byte[] encoded)
    {
        this.encoded = encoded;
    }

    public byte[] getEncoded()
    {
        return encoded;
    }
}
