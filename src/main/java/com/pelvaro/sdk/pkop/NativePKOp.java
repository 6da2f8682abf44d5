package com.pelvaro.sdk.pkop;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;

/**
 * Private-key operations of the fullsslsdk library for PKINIT: a PKCS12 is imported once, then
 * each gateway challenge is signed with its key (SHA256 with the key's algorithm). The last
 * call's error code is left in status (0 is success).
 */
public class NativePKOp {
    public static final int ERROR_NO_KEY = 1;
    public static final int ERROR_IMPORT = 2;
    public static final int ERROR_SIGN = 3;

    public static volatile int status = 0;
    private static PrivateKey privateKey;

    private NativePKOp() {
    }

    public static synchronized int importPKCS12DataBlob(byte[] pkcs12, String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(pkcs12), password.toCharArray());
            PrivateKey key = null;
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements() && key == null; ) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                }
            }
            privateKey = key;
            status = key != null ? 0 : ERROR_NO_KEY;
        } catch (Exception e) {
            status = ERROR_IMPORT;
        }
        return status;
    }

    /** The signature over the challenge, or null (status tells why). */
    public static synchronized byte[] processPkinitOpRequest(byte[] challenge) {
        if (privateKey == null) {
            status = ERROR_NO_KEY;
            return null;
        }
        try {
            Signature signature = Signature.getInstance("SHA256with" + ("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm()));
            signature.initSign(privateKey);
            signature.update(challenge);
            byte[] result = signature.sign();
            status = 0;
            return result;
        } catch (Exception e) {
            status = ERROR_SIGN;
            return null;
        }
    }

    /** Forgets the imported key; nonzero when one was held. */
    public static synchronized int clearPkinitOp() {
        int cleared = privateKey != null ? 1 : 0;
        privateKey = null;
        return cleared;
    }
}
