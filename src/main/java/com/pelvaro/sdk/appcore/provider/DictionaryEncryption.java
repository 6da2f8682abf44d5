/*
 * Encrypts and decrypts byte blobs with AES under one key per instance, which the constructor
 * makes by hashing caller-supplied key material through the crypto API. Static helpers build that
 * raw key material either from a name laid over a fixed default buffer or from a group key,
 * optional username and salt. encrypt prefixes the plaintext with a fixed marker and salt, then
 * stores the IV ahead of the ciphertext; decrypt splits that layout apart, checks the marker and
 * salt, and returns the remaining payload or null.
 */
package com.pelvaro.sdk.appcore.provider;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import citrix.android.util.Log;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.crypto.api.CryptoKey;
import com.pelvaro.sdk.crypto.api.SimpleKey;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Arrays;

public class DictionaryEncryption {

    private static final Logger logger = Logger.getLogger("MDXDictionaryEncryption");

    /**
     * Marker written before every plaintext; decrypt rejects any result whose leading bytes differ
     * from it.
     */
    protected final static byte[] header = { 'M', 'D', 'X', 'D', 'i', 'c',
            't', 'i', 'o', 'n', 'a', 'r', 'y', '!' };

    /**
     * Fixed integer encoded by ByteArrayUtils, written right after the marker and checked by
     * decrypt, so its length is part of the prefix length.
     */
    protected final static byte[] keySalt = ByteArrayUtils.fromInt(
            1);
    
    private static final byte[] defaultKey = "rK8VIy01mcvOdrb5z23naZr9nE3IL7kjhVKpZ5m9GUrJI0fZFECT7qNgdRsXXYkB".getBytes();

    private CryptoAPI cryptoApi;
    private CryptoKey dictionaryKey;

    public DictionaryEncryption(@NonNull Context context, @NonNull byte[] unhashedKey) {
        cryptoApi = CryptoAPI.getInstance(context, CryptoAPI.CryptoType.CITRIX_CRYPTO);
        // If hashing throws, hashKey yields null and that null becomes the key material.
        dictionaryKey = new CryptoKey("__MDX_DICTIONARY_AES_KEY__", new SimpleKey(hashKey(unhashedKey)));
    }

    public static byte[] deriveKeyFromName(String name){
        // copyOf pads with zeros up to 256 bytes, then the name's bytes in the default charset
        // overwrite the start; a name longer than 256 bytes makes arraycopy throw
        // ArrayIndexOutOfBoundsException.
        byte[] key = Arrays.copyOf(defaultKey, 256);
        byte[] str = name.getBytes();
        System.arraycopy(str, 0, key, 0, str.length);   
        return key;  
    }

    private static byte[] deriveKey(String username, byte[] groupKey,byte[] salt) {

        // Null salt and group key become empty arrays so the concatenation below can proceed.
        if(salt==null) {
            salt = new byte[0];
        }

        if(groupKey==null) {
            groupKey = new byte[0];
            Log.i("MDXDictionaryEncryption","The half key is null so we're going to fall back to using security group and salt.");
        }
        byte[] k;
        // Username bytes sit between group key and salt, so group "G", user "u" and salt "s" give
        // the bytes of "Gus"; an empty or null username is left out.
        if(TextUtils.isEmpty(username)) {
            k = ByteArrayUtils.concat(groupKey, salt);
        } else {
            k = ByteArrayUtils.concat(groupKey, username.getBytes(), salt);
        }

        return k;
    }

    public static byte[] deriveUnhashedKey(byte[] groupKey, byte[] salt, String username) {

        // Null username is mapped to empty so deriveKey takes the group-key-plus-salt branch.
        String userNameToUse = username != null ? username.toString() : "";
        byte[] result = deriveKey(userNameToUse, groupKey,salt);
        if(result == null){
            Log.e("MDXDictionaryEncryption","Failed to get unhashed encryption key.");
        }
        return result;
    }

    private byte[] hashKey(final byte[] unhashedKey) {
        byte[] keyResult;

        try {
            keyResult = cryptoApi.performHash(256,unhashedKey);
        } catch (CryptoException e1) {
            logger.error("Failed to create encryption key.");
            keyResult = null;
        }

        return keyResult;
    }

    public byte[] decrypt(byte[] bytes) {

        // Expects a 16-byte IV followed by ciphertext; shorter input pads iv with zeros and the
        // next copyOfRange throws an unchecked exception.
        byte[] iv = Arrays.copyOfRange(bytes,
                0, 16 );

        byte[] encryptedBytes = Arrays.copyOfRange(
                bytes, iv.length, bytes.length);

        CryptoData data = new CryptoData();
        data.setBytes(encryptedBytes);
        data.setIv(iv);

        try {
            // Decrypt data
            byte[] result = cryptoApi.decryptAES(dictionaryKey, data);
            // With the 14-byte marker, a result of exactly marker plus salt length passes and
            // returns an empty array.
            int headerSaltLength = header.length + keySalt.length;

            if (result != null && result.length >= headerSaltLength) {
                byte[] header2 = Arrays.copyOfRange(
                        result, 0, header.length);
                byte[] salt2 = Arrays.copyOfRange(result,
                        header.length, header.length + keySalt.length);

                // Both marker and salt must match; either mismatch logs an error and returns null.
                boolean valid = Arrays.equals(header, header2);
                if(!Arrays.equals(keySalt, salt2))
                    valid = false;

                if (valid) {
                    return Arrays.copyOfRange(
                            result, header.length + keySalt.length,
                            result.length);
                } else {
                    Log.e("MDXDictionaryEncryption",
                            "Decrypted data is not valid!");
                }
            } else {
                Log.wtf("MDXDictionaryEncryption", "Decrypting failed!");
            }
        } catch (CryptoException e) {
            logger.critical("CryptoException thrown", e);
        }
        // Every failure path, including a CryptoException, ends here with null rather than
        // throwing.
        return null;
    }

    public byte[] encrypt(byte[] bytes) {
        // This local header shadows the static field, hence the class-qualified names; plaintext
        // becomes marker, salt, then the caller's bytes.
        byte[] header = ByteArrayUtils.concat(
                DictionaryEncryption.header,
                DictionaryEncryption.keySalt);
        byte[] headerData = ByteArrayUtils.concat(header, bytes);

        try {
            CryptoData editingResult = cryptoApi.encryptAES(dictionaryKey, headerData);
            if (editingResult != null && editingResult.getIv() != null && editingResult.getBytes() != null) {
                // IV first, then ciphertext, the layout decrypt splits apart at 16 bytes.
                return ByteArrayUtils.concat(editingResult.getIv(), editingResult.getBytes());
            }

            logger.critical("Encryption failed!");
        } catch (CryptoException e) {
            logger.critical("Crypto Exception thrown trying to encrypt data", e);
        }

        return null;
    }
}
