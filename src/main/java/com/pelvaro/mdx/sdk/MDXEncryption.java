/*
 * Forwards the encryption support check and the random fill to the SDK's MdxWorx; the private
 * constructor keeps the class static-only.
 */
package com.pelvaro.mdx.sdk;

import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * The SDK's encryption services for the app.
 */
public class MDXEncryption
{
    private MDXEncryption()
    {
    }

    public static boolean isEncryptionSupported()
    {
        return MdxWorx.isEncryptionSupported();
    }

    public static boolean fillWithRandom(byte[] buffer)
    {
        return MdxWorx.fillWithRandom(buffer);
    }
}
