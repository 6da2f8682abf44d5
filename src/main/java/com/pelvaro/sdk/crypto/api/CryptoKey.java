package com.pelvaro.sdk.crypto.api;

/**
 * A named key for {@link CryptoAPI}'s AES calls.
 */
public class CryptoKey
{
    private final String name;
    private final SimpleKey key;

    public CryptoKey(String name, SimpleKey key)
    {
        this.name = name;
        this.key = key;
    }

    public String getName()
    {
        return name;
    }

    public SimpleKey getKey()
    {
        return key;
    }
}
