package com.pelvaro.sdk.securestorage.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.logging.api.Logger;

public class BlobCrypto
{
    private static Logger logger = Logger.getLogger("SecureStorage");

    // Always use the Java Crypto API
    private static final CryptoAPI.CryptoType cryptoType = CryptoAPI.CryptoType.JAVA_CRYPTO;

    /**
     * Write byte[] data to SecureStorage.
     * @param context The Context of the caller
     * @param storage The storage backend, @see BlobBackend
     * @param name the name (key) of the data to write
     * @param data the data (value) to write
     * @param bCreate true if the data is ok to create
     * @return true if successful, false otherwise
     */
    static public boolean writeBlob(@NonNull Context context, @NonNull BlobBackend storage, @NonNull String name, @NonNull byte[] data, boolean bCreate
    )
    {
        logger.entering("writeBlobToStorage", name, "{" + data.length + " bytes}");

        boolean bRet = false;
        CryptoAPI crypto = CryptoAPI.getInstance(context, cryptoType);

        try
        {
            // Get the AES key used to encrypt/decrypt data and encrypt the data
            CryptoData cryptoData = crypto.encryptAES(crypto.obtainAESKey("__SecureStorageAESKey", 256), data);

            // write the data
            bRet = storage.writeCryptoData(context, name, cryptoData, bCreate);
        } catch (Exception e)
        {
            logger.critical("Exception thrown encrypting '" + name + "'", e);
        }

        logger.exiting("writeBlobToStorage", name, bRet);

        return bRet;
    }

    /**
     * Read byte[] data from SecureStorage.
     * @param context The Context of the caller
     * @param storage The storage backend, @see BlobBackend
     * @param name the name (key) of the data to read
     * @param bCreate true if the data is ok to create
     * @return byte[] data, null if error
     */
    @Nullable
    static public byte[] readBlob(@NonNull Context context, @NonNull BlobBackend storage, @NonNull String name, boolean bCreate)
    {
        logger.entering("readBlobFromStorage", name);
        byte[] localMessage = null;

        CryptoData encryptedMessage = storage.readCryptoData(name, bCreate);

        if (encryptedMessage != null)
        {
            CryptoAPI crypto = CryptoAPI.getInstance(context, cryptoType);
            try
            {
                // get the AES key used to decrypt data and decrypt the data
                localMessage = crypto.decryptAES(crypto.obtainAESKey("__SecureStorageAESKey", 256), encryptedMessage);
            } catch (Exception e)
            {
                logger.critical("Exception thrown decrypting '" + name + "'", e);
                return null;
            }
        }
        else
        {
            logger.warning("Failed to read cryptodata for '" + name + "'");
        }

        logger.exiting("readBlobFromStorage", (localMessage == null) ? "null" : "{" + localMessage.length + " bytes}");
        return localMessage;
    }

}
