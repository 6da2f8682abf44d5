/*
 * Produces PKCE values: random URL-safe Base64 strings used as verifiers, and SHA-256 challenges
 * derived from them.
 */
package com.pelvaro.authmanagerlite.oidc

import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

internal class PKCECodeVerifierUtil {
    private val base64Flags = Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
    private val digestAlgorithm = "SHA-256"
    private val minLength = 32
    private val maxLength = 96
    private val defaultLength = 64

    fun generateCodeVerifier(): String {
        // 64 random bytes encode to 86 unpadded Base64 characters.
        return generateRandomString(SecureRandom(), defaultLength)
    }

    fun computeCodeChallenge(verifier: String): String {
        val verifierBytes = verifier.toByteArray(Charsets.UTF_8)
        val md = MessageDigest.getInstance(digestAlgorithm)
        md.update(verifierBytes, 0, verifierBytes.size)
        val digestBytes = md.digest()
        // A 32-byte SHA-256 digest encodes to 43 characters with these flags.
        return Base64.encodeToString(digestBytes, base64Flags)
    }

    fun generateRandomString(entropySource: SecureRandom, length: Int): String {
        // The bounds apply to the byte count, not the output length, and are checked only when
        // assertions are enabled.
        assert(minLength <= length && length <= maxLength)
        val bytes = ByteArray(length)
        entropySource.nextBytes(bytes)
        return Base64.encodeToString(bytes, base64Flags)
    }
}
