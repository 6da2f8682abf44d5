/*
 * Offers random bytes, SHA hashes, key derivation and AES-CBC encryption through the standard Java
 * security classes, with one shared instance per CryptoType. obtainAESKey hashes the app's key
 * material with the key name to make a repeatable key, encryptAES uses it with a fresh random IV
 * and returns ciphertext and IV together, and decryptAES needs both back to undo it. Every failure
 * surfaces as a CryptoException.
 */
package com.pelvaro.sdk.crypto.api;

import android.content.Context;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.crypto.exception.CryptoException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * The SDK's crypto: random bytes, hashes, AES-CBC with a random IV, and named AES keys derived
 * from the app's key material (AppUtils.getKeyMaterial). Both crypto types run on the platform's
 * JCA provider.
 */
public class CryptoAPI
{
    public enum CryptoType
    {
        CITRIX_CRYPTO, JAVA_CRYPTO
    }

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * Holds one instance per CryptoType; both types build the same kind of object.
     */
    private static final Map<CryptoType, CryptoAPI> instances = new EnumMap<>(CryptoType.class);

    private final Context context;
    private final SecureRandom random = new SecureRandom();

    private CryptoAPI(Context context)
    {
        // Keeps the application context when there is one, so a long-lived instance does not hold
        // the caller's own context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CryptoAPI getInstance(Context context, CryptoType type)
    {
        CryptoAPI api = instances.get(type);
        if (api == null)
        {
            // The context of the first call for a type is kept; later calls with other contexts
            // get that same instance.
            api = new CryptoAPI(context);
            instances.put(type, api);
        }
        return api;
    }

    public boolean fillWithRandom(byte[] buffer) throws CryptoException
    {
        if (buffer == null)
        {
            throw new CryptoException("No buffer to fill");
        }
        random.nextBytes(buffer);
        // Returns true whenever it returns; a null buffer throws instead.
        return true;
    }

    /**
     * @param algorithm 1 (SHA-1), 256, 384 or 512 (SHA-2 of that size)
     */
    public byte[] performHash(int algorithm, byte[] source) throws CryptoException
    {
        String name;
        switch (algorithm)
        {
            case 1:
                name = "SHA-1";
                break;
            case 256:
            case 384:
            case 512:
                name = "SHA-" + algorithm;
                break;
            default:
                throw new CryptoException("Unsupported hash algorithm " + algorithm);
        }
        // The algorithm is checked first, so a bad algorithm is reported even when the source is
        // also null.
        if (source == null)
        {
            throw new CryptoException("Nothing to hash");
        }
        try
        {
            return MessageDigest.getInstance(name).digest(source);
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoException("Hash " + name + " failed", e);
        }
    }

    /**
     * @return the SHA-256 hash of the value's UTF-8 bytes, in lower-case hex
     */
    public String getHashValue(String value) throws CryptoException
    {
        byte[] hash = performHash(256, value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash)
        {
            // Masking makes each byte unsigned, so -1 prints as ff rather than a negative value;
            // 32 hash bytes give 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The same name and size give the same key for this app on this device.
     */
    public CryptoKey obtainAESKey(String name, int bits) throws CryptoException
    {
        if (bits != 128 && bits != 192 && bits != 256)
        {
            throw new CryptoException("Unsupported AES key size " + bits);
        }
        byte[] material = AppUtils.getKeyMaterial(context);
        if (material == null)
        {
            throw new CryptoException("No key material");
        }
        byte[] nameBytes = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The seed is the key material followed by the name's UTF-8 bytes, so the same material
        // and name always give the same seed.
        byte[] seed = Arrays.copyOf(material, material.length + nameBytes.length);
        System.arraycopy(nameBytes, 0, seed, material.length, nameBytes.length);
        // The 32-byte SHA-256 digest is cut to the key size: 128 bits keeps its first 16 bytes,
        // 192 its first 24, and 256 all 32.
        return new CryptoKey(name, new SimpleKey(Arrays.copyOf(performHash(256, seed), bits / 8)));
    }

    public CryptoData encryptAES(CryptoKey key, byte[] data) throws CryptoException
    {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV per call makes equal plaintexts encrypt differently; the IV is returned
        // with the ciphertext because decryption needs it.
        random.nextBytes(iv);
        return new CryptoData(runCipher(Cipher.ENCRYPT_MODE, key, iv, data), iv);
    }

    public byte[] decryptAES(CryptoKey key, CryptoData data) throws CryptoException
    {
        if (data == null || data.getIv() == null || data.getBytes() == null)
        {
            throw new CryptoException("Nothing to decrypt");
        }
        return runCipher(Cipher.DECRYPT_MODE, key, data.getIv(), data.getBytes());
    }

    /**
     * Key managers over the SDK's tunnel key store, which holds no client key unless one was
     * installed.
     */
    public KeyManager[] generateTunnelKeyManager() throws CryptoException
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initializes the key store without reading any stored
            // data.
            keyStore.load(null, null);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, new char[0]);
            return factory.getKeyManagers();
        }
        catch (Exception e)
        {
            throw new CryptoException("Failed to create the tunnel key managers", e);
        }
    }

    private static byte[] runCipher(int mode, CryptoKey key, byte[] iv, byte[] data) throws CryptoException
    {
        if (key == null || key.getKey() == null || key.getKey().getEncoded() == null)
        {
            throw new CryptoException("No key");
        }
        try
        {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // The encoded key must be 16, 24 or 32 bytes for AES and the IV 16 bytes, or init
            // throws and the failure becomes a CryptoException.
            cipher.init(mode, new SecretKeySpec(key.getKey().getEncoded(), "AES"), new IvParameterSpec(iv));
            // PKCS5 padding rounds encrypted output up to the next multiple of 16 bytes, so 20
            // bytes give 32 and 16 bytes also give 32; decrypting with the wrong key usually fails
            // on the padding.
            return cipher.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoException("AES failed for key " + key.getName(), e);
        }
    }
}
