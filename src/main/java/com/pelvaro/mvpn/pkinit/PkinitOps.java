/*
 * Answers a gateway's certificate-based authentication challenge using native code. A static block
 * loads the native library once and sets the ready flag, and processRequest returns null until
 * that flag is set. processRequest imports the stored PKCS12 credential into native code once per
 * request, Base64-decodes the challenge taken by parseChallenge, passes it to NativePKOp and
 * Base64-encodes the reply. Native outcomes are judged from return codes and the static
 * NativePKOp.status field.
 */
package com.pelvaro.mvpn.pkinit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.mvpn.appcert.CertStore;
import com.pelvaro.mvpn.appcert.Credential;
import com.pelvaro.mvpn.security.CertificateProvider;
import com.pelvaro.mvpn.request.HttpRequest2;
import com.pelvaro.mvpn.mitm.MitmLogger;
import com.pelvaro.sdk.pkop.NativePKOp;

import java.util.Arrays;

public class PkinitOps {
    private static final MitmLogger log = MitmLogger.getInstance();

    /**
     * Set only by the static loader or by setReady.
     */
    private static boolean ready = false;

    static {
        // Runs once, when the class is first initialized; if linking fails, the error is logged at
        // debug level and ready stays false.
        try {
            System.loadLibrary("fullsslsdk");
            setReady(true);
        } catch (UnsatisfiedLinkError e) {
            log.debugMasked("MITMv2-pkOps", e.toString(), null);
        }
    }

    /**
     * Returns the token after the scheme name when WWW-Authenticate starts with the expected
     * scheme, ignoring case. For example, "  <scheme>  AbC== x" is trimmed and split on whitespace
     * into three parts, giving "AbC==". A null or empty header, another scheme or a missing token
     * gives null.
     */
    public static String parseChallenge(HttpRequest2 request) {

        String authHeader = request.getResponseHeaders().getHeader("www-authenticate");
        String challenge = null;

        if (authHeader != null && !authHeader.isEmpty()) {
            authHeader = authHeader.trim();
            // Only handle headers that use the CitrixPkop scheme
            if (authHeader.toLowerCase().startsWith("citrixpkop".toLowerCase())) {
                // The challenge follows the scheme name
                String[] parts = authHeader.split("\\s+");
                if (parts.length > 1) {
                    challenge = parts[1];
                }
            }
        }
        return challenge;
    }

    /**
     * Import is skipped when the request already carries its imported flag, and no challenge is
     * processed when the import fails; the result is the encoded reply or null.
     */
    public static String processRequest(String challenge, HttpRequest2 request, Context context) {
        if (!isReady()) {
            log.errorMasked("MITMv2-pkOps", "Returning null response: fullsslsdk is not loaded!", null);
            return null;
        }

        String response = null;
        boolean importedCert = false;

        if (!request.isCertImported()) {
            importedCert = importCert(request, context);
        }

        if (importedCert || request.isCertImported()) {
            byte[] resultBuffer = processChallenge(challenge);
            if (resultBuffer != null) {
                response = new String(resultBuffer);
            } else {
                log.debugMasked("MITMv2-pkOps", "processPkinitOpRequest failed with error code: " + NativePKOp.status, null);
            }
        }
        return response;
    }

    @VisibleForTesting
    public static void setReady(boolean ready) {
        PkinitOps.ready = ready;
    }

    /**
     * Unlike importPkcs12, which treats 0 as success, this reports true for any nonzero return
     * code.
     */
    public static boolean clearPkinit() {
        return NativePKOp.clearPkinitOp() != 0;
    }

    /**
     * Needs a configured CertificateProvider, a stored credential, PKCS12 bytes and a non-empty
     * password before the blob reaches native code. On success the request is marked so
     * processRequest does not import again; exceptions are logged and give false.
     */
    public static boolean importCert(HttpRequest2 request, Context context) {
        boolean success = false;
        if (CertificateProvider.isConfigured(context, false)) {
            Credential credential = CertStore.getInstance(context).getCredential();

            if (credential != null) {

                // try to import the PKCS12 file
                try {
                    byte[] pkcs12 = credential.getPkcs12Data();
                    String password = credential.getPassword();

                    if (pkcs12 != null && !TextUtils.isEmpty(password)) {
                        // if we have pfx and password, import to native
                        if (importPkcs12(pkcs12, password)) {
                            request.setCertImported(true);
                            success = true;
                        } else {
                            log.debugMasked("MITMv2-pkOps", "PKCS import failed error code: " + NativePKOp.status, null);
                        }
                    }
                } catch (Exception e) {
                    log.errorMasked("MITMv2-pkOps", "Failed to import cert " + e, null);
                }

            }
        }

        return success;
    }

    private static boolean importPkcs12(byte[] pkcs12, String password) {
        return NativePKOp.importPKCS12DataBlob(pkcs12, password) == 0;
    }

    /**
     * Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException. A null
     * native reply or a nonzero status gives null, and both the raw and the decoded challenge are
     * logged at debug level.
     */
    private static byte[] processChallenge(String challenge) {
        // Decode the challenge
        byte[] decodedChallenge = Base64.decode(challenge, Base64.NO_WRAP);
        byte[] response;

        log.debugMasked("MITMv2-pkOps", "Challenge: ", challenge);
        log.debugMasked("MITMv2-pkOps", "Decoded challenge: ", Arrays.toString(decodedChallenge));

        // Process PkinitOp Request
        response = NativePKOp.processPkinitOpRequest(decodedChallenge);

        // Create challenge response in base64 format
        if (response != null && NativePKOp.status == 0) {
            response = Base64.encode(response, Base64.NO_WRAP);
        } else {
            response = null;
        }

        return response;
    }

    @VisibleForTesting
    public static boolean isReady() {
        return ready;
    }
}
