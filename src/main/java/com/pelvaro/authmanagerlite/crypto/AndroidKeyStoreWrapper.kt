/*
 * Returns the key stored under an alias, or generates an AES encrypt/decrypt key for GCM without
 * padding when absent. KeyStore and KeyGenerator are injected through Koin.
 */
package com.pelvaro.authmanagerlite.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.pelvaro.authmanagerlite.AMLKoinComponent
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.koin.core.inject

/**
 * Keeps the AES key of the library in the Android keystore.
 */
class AndroidKeyStoreWrapper : AMLKoinComponent {
    private val keyStore: KeyStore by inject()
    private val keyGenerator: KeyGenerator by inject()

    /**
     * Synchronized so that two threads asking for a missing alias cannot both generate a key for
     * it.
     */
    @Synchronized
    fun getOrCreateKey(alias: String): SecretKey {
        // The keystore must be loaded before getKey; a null parameter loads it without a stream or
        // password.
        keyStore.load(null)
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        keyGenerator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return keyGenerator.generateKey()
    }
}
