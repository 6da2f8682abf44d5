/*
 * A new Cipher is created on every call, so instances hold only constants and can be shared.
 * Decrypt expects exactly the layout that encrypt produces, and any failure is rethrown as
 * AemGcmCryptoException.
 */
package com.pelvaro.authmanagerlite.crypto

import com.pelvaro.authmanagerlite.common.exceptions.AemGcmCryptoException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM: the output is the 12-byte IV followed by the cipher text and its tag.
 */
class AesGcmCrypto {
    private val transformation = "AES/GCM/NoPadding"
    private val ivLength = 12
    private val tagBits = 128

    fun encrypt(key: SecretKey, plain: ByteArray): ByteArray {
        try {
            val cipher = Cipher.getInstance(transformation)
            // No IV is supplied, so the provider generates a fresh one, which must be read from
            // cipher.iv after init.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return cipher.iv + cipher.doFinal(plain)
        } catch (e: Exception) {
            throw AemGcmCryptoException("encrypt failed", e)
        }
    }

    fun decrypt(key: SecretKey, data: ByteArray): ByteArray {
        try {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(tagBits, data, 0, ivLength))
            // For 40 bytes of data this decrypts offset 12, length 28; input shorter than 12 bytes
            // gives a negative length and fails.
            return cipher.doFinal(data, ivLength, data.size - ivLength)
        } catch (e: Exception) {
            throw AemGcmCryptoException("decrypt failed", e)
        }
    }
}
