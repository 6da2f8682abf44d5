/*
 * Gathers a fixed issuer list from the key store's X.509 entries once, at construction, and
 * otherwise checks nothing: both check methods return without throwing, so any chain and auth type
 * pass, whatever the key store holds.
 */
package com.pelvaro.media.server;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain (CustomSSLSocketFactory uses it when asked to
 * trust all). The key store, when one is given, names the accepted issuers.
 */
public class TrustAllManager implements X509TrustManager {

    private final X509Certificate[] mAcceptedIssuers;

    public TrustAllManager(KeyStore keyStore) {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        if (keyStore != null) {
            try {
                // Entries that are not X.509 certificates are skipped; a key store error stops the
                // scan but keeps the issuers gathered so far, so an unloaded store yields an empty
                // list.
                for (String alias : Collections.list(keyStore.aliases())) {
                    if (keyStore.getCertificate(alias) instanceof X509Certificate) {
                        issuers.add((X509Certificate) keyStore.getCertificate(alias));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mAcceptedIssuers = issuers.toArray(new X509Certificate[0]);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A copy is returned so callers cannot change the stored array.
        return mAcceptedIssuers.clone();
    }
}
