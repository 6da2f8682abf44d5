/*
 * A mutable holder pairing cipher text with its IV. The constructor and setters store the arrays
 * exactly as given, and the getters return those same arrays, so caller and holder share them.
 */
package com.pelvaro.sdk.crypto.api;

/**
 * Cipher text with the IV it was encrypted under.
 */
public class CryptoData
{
    private byte[] bytes;
    private byte[] iv;

    public CryptoData()
    {
    }

    public CryptoData(byte[] bytes, byte[] iv)
    {
        this.bytes = bytes;
        this.iv = iv;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public void setBytes(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getIv()
    {
        return iv;
    }

    public void setIv(byte[] iv)
    {
        this.iv = iv;
    }
}
