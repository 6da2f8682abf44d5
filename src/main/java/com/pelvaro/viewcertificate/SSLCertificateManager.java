package com.pelvaro.viewcertificate;

import android.net.http.SslCertificate;
import android.util.Base64;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * The certificates the user chose to trust after an SSL error, for the rest of the process.
 */
public class SSLCertificateManager {
    private static SSLCertificateManager sInstance;

    private final Set<String> mAcceptedCertificates = new HashSet<String>();

    public static synchronized SSLCertificateManager getInstance() {
        if (sInstance == null) {
            sInstance = new SSLCertificateManager();
        }
        return sInstance;
    }

    public synchronized boolean isCertificateAccepted(SslCertificate certificate) {
        return certificate != null && mAcceptedCertificates.contains(keyOf(certificate));
    }

    public synchronized void addAcceptedCertificate(SslCertificate certificate) {
        if (certificate != null) {
            mAcceptedCertificates.add(keyOf(certificate));
        }
    }

    // The encoded certificate where there is one, else its names and validity.
    private static String keyOf(SslCertificate certificate) {
        X509Certificate x509Certificate = certificate.getX509Certificate();
        if (x509Certificate != null) {
            try {
                return Base64.encodeToString(x509Certificate.getEncoded(), Base64.NO_WRAP);
            } catch (CertificateEncodingException e) {
                // fall back to the names below
            }
        }
        return certificate.getIssuedTo().getDName() + "|" + certificate.getIssuedBy().getDName() + "|"
                + certificate.getValidNotBeforeDate() + "|" + certificate.getValidNotAfterDate();
    }
}
