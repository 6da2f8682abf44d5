/*
 * Produces 32 random bytes. They come from the MDX encryption generator when the app is wrapped
 * with encryption support or is managed, and otherwise from a shared SecureRandom created lazily.
 */
package com.pelvaro.util;

import android.content.Context;

import com.pelvaro.mdx.sdk.MDXEncryption;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.appcore.model.MdxWorx;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecurityUtils {
    private static SecureRandom secureRandom;

    private static boolean isMDXCryptoUsable(Context context) {
        if ((MDXProvider.isThisAppWrapped(context) && MDXEncryption.isEncryptionSupported()) || MdxWorx.isManaged()) {
            return true;
        }
        return false;
    }

    public static byte[] getRandomBytes(Context context) {
        // Fixed at 32 bytes, and callers cannot ask for another length.
        byte[] randomBytes = new byte[32];
        if (isMDXCryptoUsable(context)) {
            MDXEncryption.fillWithRandom(randomBytes);
        } else {
            // Created on first use and reused; SHA1PRNG is tried first, with the default algorithm
            // used if it is not available.
            if (secureRandom == null) {
                try {
                    secureRandom = SecureRandom.getInstance("SHA1PRNG");
                } catch (NoSuchAlgorithmException e) {
                    secureRandom = new SecureRandom();
                }
            }
            secureRandom.nextBytes(randomBytes);
        }
        return randomBytes;
    }
}
