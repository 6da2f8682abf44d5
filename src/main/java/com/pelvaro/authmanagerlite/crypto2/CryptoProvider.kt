/*
 * Turns strings into Base64 ciphertext and back, using the injected AesGcmCrypto with a key that
 * the keystore wrapper gets or creates under a fixed alias at construction. Each call repeats the
 * version check, and where it fails both methods log an error and return their input unchanged.
 */
package com.pelvaro.authmanagerlite.crypto2

import android.util.Base64
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.SdkVersionChecker
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.crypto.AesGcmCrypto
import com.pelvaro.authmanagerlite.crypto.AndroidKeyStoreWrapper
import javax.crypto.SecretKey
import org.koin.core.inject

class CryptoProvider : AMLKoinComponent {

    private val tag = "CryptoProvider"

    private val aemGcmCrypto: AesGcmCrypto by inject()
    private val keyStoreWrapper: AndroidKeyStoreWrapper by inject()
    private val buildUtils: SdkVersionChecker by inject()
    private val logger: Logger2 by inject()

    /**
     * Left unset when the version check fails. Both methods touch it only behind that same check,
     * so it is read only while the check keeps giving the same answer.
     */
    private lateinit var key: SecretKey
    private val keyAlias = "amlauth"

    init {
        // The key only exists where the build check passes; elsewhere data is kept as plain text
        if (buildUtils.isMarshmallowOrLater()) {
            key = keyStoreWrapper.getOrCreateKey(keyAlias)
        }
    }

    fun encrypt(plainText: String): String {
        if (buildUtils.isMarshmallowOrLater()) {
            return Base64.encodeToString(
                aemGcmCrypto.encrypt(
                    key,
                    plainText.toByteArray(Charsets.UTF_8)
                ), Base64.DEFAULT
            )
        }

        else{
            logger.logError(tag, "!@ not encrypting data...")
        }

        return plainText
    }

    fun decrypt(cipher: String): String {
        if (buildUtils.isMarshmallowOrLater()) {
            // Reverses encrypt: Base64-decode first, then decrypt, then read the bytes as UTF-8.
            return String(
                aemGcmCrypto.decrypt(key, Base64.decode(cipher, Base64.DEFAULT)),
                Charsets.UTF_8
            )
        }

        else{
            logger.logError(tag, "!@ not decrypting data...")
        }

        return cipher
    }


}
