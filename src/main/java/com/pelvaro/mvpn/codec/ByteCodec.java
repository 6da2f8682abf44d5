package com.pelvaro.mvpn.codec;

import android.util.Base64;

/**
 * Base64 for credentials carried in headers (Basic proxy authorization).
 */
public class ByteCodec {

    private ByteCodec() {
    }

    /** The decoded bytes, or null when the input is not Base64. */
    public static byte[] decode(byte[] encoded) {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
