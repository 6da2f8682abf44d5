package com.pelvaro.mvpn.cert;

import android.content.Context;

import com.pelvaro.mvpn.error.SslExceptionAnalyzer;
import com.pelvaro.mvpn.helper.TunnelState2;

import java.net.URI;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * When a gateway handshake is retried with a client certificate, and the gateway address parts
 * the tunnel stacks use.
 */
public class CertRetryPolicy {

    private CertRetryPolicy() {
    }

    /** True when the failure asked for a client certificate and one is now available. */
    public static boolean handleClientCertException(Context context, boolean isValidationNeeded, SSLException ex) {
        return SslExceptionAnalyzer.retryWithClientCert(context, isValidationNeeded, ex);
    }

    /**
     * A handshake that failed on the server's certificate (untrusted, or not the pinned key) is
     * not retried: another client certificate cannot change its outcome.
     */
    public static boolean shouldSkipRetry(SSLException ex) {
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateException) {
                return true;
            }
        }
        return false;
    }

    /** "scheme://host[:port]" of the gateway URI. */
    public static String getGatewayServer(URI uri) {
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }

    public static int getPort(int defaultPort, URI uri) {
        return uri.getPort() > 0 ? uri.getPort() : defaultPort;
    }

    /** The id the running proxy's clients present, or null while none runs. */
    public static String getProxyId(Context context) {
        return TunnelState2.getTunnelState() != null ? TunnelState2.getTunnelState().getProxyId() : null;
    }
}
