/*
 * Checks how CertRetryPolicy decides whether a failed TLS handshake should be retried with the
 * app's client certificate, and how it turns a gateway URI into a server address and port. Each
 * retry case builds an SSLHandshakeException with a chosen message and cause through handshake().
 * Before handleClientCertException is asked, the stored client certificate is switched on or off
 * in shared preferences.
 */
package com.pelvaro.mvpn.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * When a failed gateway handshake is retried with the app's client certificate, and the gateway
 * address rules of the older stack.
 */
@RunWith(RobolectricTestRunner.class)
public class CertRetryPolicyTest {

    /**
     * SSLHandshakeException has only a message constructor, so the cause is attached with
     * initCause. A null cause leaves the chain empty, which is the plain protocol-failure case.
     */
    private static SSLException handshake(String message, Throwable cause) {
        SSLHandshakeException exception = new SSLHandshakeException(message);
        exception.initCause(cause);
        return exception;
    }

    /**
     * Writes the certificate record the policy reads. When present is false the pkcs12 value is
     * null, and SharedPreferences.Editor treats a null string as removing the key. commit() writes
     * synchronously, so the very next policy call sees the change.
     */
    private static void storeClientCertificate(Context context, boolean present) {
        context.getSharedPreferences("mvpn_appcert", Context.MODE_PRIVATE).edit()
                .putString("pkcs12", present ? Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP) : null)
                .putString("password", "secret").commit();
    }

    @Test
    public void handshakeFailures_areRetriedOnlyWhenAClientCertificateCanHelp() {
        Application app = RuntimeEnvironment.getApplication();
        SSLException protocolFailure = handshake("handshake_failure", null);

        // With no stored certificate, even a plain handshake_failure returns false.
        storeClientCertificate(app, false);
        assertFalse(CertRetryPolicy.handleClientCertException(app, true, protocolFailure));

        storeClientCertificate(app, true);
        assertTrue(CertRetryPolicy.handleClientCertException(app, true, protocolFailure));
        // A failure that is worth retrying is not also flagged as one to skip.
        assertFalse(CertRetryPolicy.shouldSkipRetry(protocolFailure));
        // a dropped connection is no certificate request
        assertFalse(CertRetryPolicy.handleClientCertException(app, true, handshake("Broken pipe", null)));
        // an I/O cause is no protocol failure
        assertFalse(CertRetryPolicy.handleClientCertException(app, true, handshake("failed", new IOException("reset"))));

        // the server's certificate was refused (untrusted or not the pinned key): no retry helps
        SSLException serverRefused = handshake("certificate_unknown", new SSLException(new CertificateException("pin")));
        // The CertificateException sits two causes deep, inside a plain SSLException, and still
        // marks the retry as one to skip.
        assertTrue(CertRetryPolicy.shouldSkipRetry(serverRefused));
    }

    @Test
    public void gatewayAddress_keepsAnExplicitPortElseTheDefault() {
        URI withPort = URI.create("https://gw.example:8443/path");
        URI withoutPort = URI.create("https://gw.example/path");

        // With no port in the URI the address has no port part at all, not ":443" or ":-1".
        assertEquals("https://gw.example:8443", CertRetryPolicy.getGatewayServer(withPort));
        assertEquals("https://gw.example", CertRetryPolicy.getGatewayServer(withoutPort));
        // The first argument is the default port. It is used only when the URI carries none, which
        // URI.getPort() reports as -1.
        assertEquals(8443, CertRetryPolicy.getPort(443, withPort));
        assertEquals(443, CertRetryPolicy.getPort(443, withoutPort));
    }
}
