package com.pelvaro.mvpn.error;

import android.content.Context;

import com.pelvaro.mvpn.appcert.CertStore;
import com.pelvaro.mvpn.mitm.MitmLogger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public class SslExceptionAnalyzer {
    /**
     * These are matched case-insensitively as substrings. A hit means no client certificate is
     * requested.
     */
    private static final String[] ERROR_MARKERS = {"i/o error",
                                                   "broken pipe",
                                                   "closed by peer",
                                                   "closed by peer",
                                                  };

    private static final MitmLogger LOG = MitmLogger.getInstance();

    /**
* Make an attempt to determine if a client side certificate exception has been triggered.
*
* @param sslException the Java-based SSLException that was caught when attempting a MITM connection...
* @return the result of the client certificate handling, false if the exception is not client certificate related
*/
    public static boolean retryWithClientCert(Context appContext, boolean isValidationNeeded, SSLException sslException) {
        // A client certificate is requested only for a protocol failure whose cause and message
        // carry no marker. Otherwise this returns false.
        boolean isExceptionWithClientCert = false;
        if (isProtocolFailure(sslException)) {
            LOG.debugMasked("MITMv2-ClientCertExcHdlr", "Analyzing client certificate exception...", null);
            if (!matchesErrorMarker(sslException)) {
                isExceptionWithClientCert = CertStore.getInstance(appContext).requestClientCertificate(appContext, isValidationNeeded, true);
            }
        }

        return isExceptionWithClientCert;
    }

    /**
* Check if the error message contains any of the {@link #ERROR_MARKERS}
*
* @param errorMsg the message to check
* @return true if the message contains any marker
*/
    private static boolean containsErrorMarker(String errorMsg) {
        // Lowercased so markers match regardless of case. A null message would throw here, so
        // callers check for null first.
        errorMsg = errorMsg.toLowerCase();

        for (String marker : ERROR_MARKERS) {
            if (errorMsg.contains(marker)) { return true; }
        }
        return false;
    }

    /**
* Check if the SSLException could be limitation of the underlying Java SSLSocket socket implementation.
* I.e. this is probably a protocol failure.
*
* @param sslException the exception to check
* @return true if this is a protocol failure
*/
    public static boolean isProtocolFailure(SSLException sslException) {
        // A null exception returns false. Any other exception with no cause or an SSLException
        // cause counts as a protocol failure. For example, an SSLException wrapping a plain
        // IOException returns false unless it is itself an SSLProtocolException.
        return (sslException instanceof SSLProtocolException) ||
                       (sslException != null && (sslException.getCause() == null ||
                                                 sslException.getCause() instanceof SSLException)) ||
                       (sslException instanceof SSLHandshakeException &&
                        sslException.getCause() instanceof SSLProtocolException);
    }

    /**
* Check if the cause or the message of the SSLException contains one of the error markers.
*
* @param sslException the exception to check
* @return true if a marker was found
*/
    public static boolean matchesErrorMarker(SSLException sslException) {
        // The cause is searched via toString, so its class name is searched as well as its
        // message. The exception itself must not be null.
        return (sslException.getCause() != null && containsErrorMarker(sslException.getCause().toString())) ||
               (sslException.getMessage() != null && containsErrorMarker(sslException.getMessage()));
    }
}
