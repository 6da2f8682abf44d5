/*
 * Pools X509 trust managers in one process-wide list and exposes them as a single trust manager
 * that accepts a chain as soon as one pooled manager accepts it. addTrustManagers appends under
 * the class lock, and every check or issuer listing works on a copy taken by snapshot, so the
 * pooled managers run without the lock held. The returned trust manager reads the pool at each
 * call, so managers added later take part in checks made through it.
 */
package com.pelvaro.mvpn.a;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * The trust managers the older proxy stack checks gateway certificates with: a chain is trusted
 * when any of them accepts it.
 */
public class TrustStore {
    /**
     * Shared by every trust manager that getTrustManager returns; it only grows, and the same
     * manager added twice is checked twice.
     */
    private static final List<X509TrustManager> trustManagers = new ArrayList<>();

    private TrustStore() {
    }

    /**
     * A null array adds nothing, and null entries are skipped, so every element of the list can be
     * called without a null test.
     */
    public static synchronized void addTrustManagers(X509TrustManager[] managers) {
        if (managers != null) {
            for (X509TrustManager manager : managers) {
                if (manager != null) {
                    trustManagers.add(manager);
                }
            }
        }
    }

    /** One trust manager that accepts what any added one accepts. */
    public static X509TrustManager getTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain, authType, false);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain, authType, true);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                List<X509Certificate> issuers = new ArrayList<>();
                // Issuers of all pooled managers are concatenated in pool order with duplicates
                // kept; with an empty pool the result is an empty array.
                for (X509TrustManager manager : snapshot()) {
                    for (X509Certificate issuer : manager.getAcceptedIssuers()) {
                        issuers.add(issuer);
                    }
                }
                return issuers.toArray(new X509Certificate[0]);
            }
        };
    }

    /**
     * Copies the list under the lock so callers can iterate while another thread adds managers.
     */
    private static synchronized List<X509TrustManager> snapshot() {
        return new ArrayList<>(trustManagers);
    }

    private static void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
        // Only thrown as is when the pool is empty; otherwise it is replaced by the failure of
        // each manager tried.
        CertificateException last = new CertificateException("No trust manager accepts the chain");
        for (X509TrustManager manager : snapshot()) {
            try {
                if (server) {
                    manager.checkServerTrusted(chain, authType);
                } else {
                    manager.checkClientTrusted(chain, authType);
                }
                // The first manager that accepts ends the check; later ones are not consulted.
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        // When every manager rejects, the exception from the last one in pool order is the one
        // reported.
        throw last;
    }
}
