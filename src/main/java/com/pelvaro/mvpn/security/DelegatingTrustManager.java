/*
 * Presents several X509TrustManagers as one X509ExtendedTrustManager. A chain is accepted as soon
 * as any delegate accepts it. For server chains, a pinned-key check through CertificatePinManager
 * follows that acceptance. The socket and SSLEngine overloads only choose the host for the pin
 * check. The delegates themselves are always called through their two-argument methods.
 */
package com.pelvaro.mvpn.security;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.CertificatePinManager;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain that one of the given trust managers accepts, then checks its key against
 * the pinned keys (CertificatePinManager) for the server's host: the given host, else the host the
 * connection was opened to.
 */
public class DelegatingTrustManager extends X509ExtendedTrustManager {
    private final List<X509TrustManager> delegates = new ArrayList<>();
    private final String host;

    public DelegatingTrustManager(TrustManager[] trustManagers, String host) {
        // Managers that are not X509 are dropped. With none left, every check throws its default
        // exception and getAcceptedIssuers returns an empty array.
        if (trustManagers != null) {
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    delegates.add((X509TrustManager) trustManager);
                }
            }
        }
        this.host = host;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Seeded so that an empty delegate list still fails; otherwise the caller sees the last
        // delegate's rejection.
        CertificateException last = new CertificateException("No trust manager accepts the client");
        for (X509TrustManager delegate : delegates) {
            try {
                delegate.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkServer(chain, authType, host);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // The constructor's host wins. Only when it is null is the name of the socket's peer
        // address used, which may need a reverse lookup. With no socket or address, the host stays
        // null.
        checkServer(chain, authType, host != null || socket == null || socket.getInetAddress() == null
                ? host : socket.getInetAddress().getHostName());
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        // Same rule with the engine's peer host, which SSLEngine reports as null when it has none.
        checkServer(chain, authType, host != null || engine == null ? host : engine.getPeerHost());
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkClientTrusted(chain, authType);
    }

    private void checkServer(X509Certificate[] chain, String authType, String serverHost) throws CertificateException {
        CertificateException last = new CertificateException("No trust manager accepts the server");
        // The first delegate that accepts stops the loop, so later delegates are not consulted.
        boolean trusted = false;
        for (X509TrustManager delegate : delegates) {
            try {
                delegate.checkServerTrusted(chain, authType);
                trusted = true;
                break;
            } catch (CertificateException e) {
                last = e;
            }
        }
        if (!trusted) {
            throw last;
        }
        // Reached only after a delegate accepted, so the pin check can never make a rejected chain
        // trusted. A null host is passed on as an empty string.
        CertificatePinManager.getInstance().verifyServerCertificate(serverHost != null ? serverHost : "", chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Concatenates every delegate's issuers in delegate order; duplicates across delegates are
        // kept.
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager delegate : delegates) {
            for (X509Certificate issuer : delegate.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
