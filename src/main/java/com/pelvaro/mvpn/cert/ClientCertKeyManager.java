/*
 * Wraps another key manager and lets it pick the client alias only when the connection's peer
 * matches the target host; any other alias, chain or key lookup goes to the wrapped manager
 * unchanged. A host set through setTargetHost applies to every later choice on any thread until it
 * is set again, and null removes the restriction.
 */
package com.pelvaro.mvpn.cert;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Offers the app's client certificate. While a target host is set, it is offered only on
 * connections to that host.
 */
public class ClientCertKeyManager extends X509ExtendedKeyManager {
    private final X509KeyManager delegate;
    /**
     * volatile so a host set on one thread is seen by handshakes running on others.
     */
    private volatile String targetHost;

    public ClientCertKeyManager(X509KeyManager delegate) {
        this.delegate = delegate;
    }

    public void setTargetHost(String host) {
        targetHost = host;
    }

    private boolean offersTo(String peerHost) {
        String host = targetHost;
        // With no target every peer is offered the certificate; otherwise the names must match
        // ignoring case, so "Gateway.Local" matches "gateway.local".
        return host == null || host.equalsIgnoreCase(peerHost);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // An unconnected socket gives a null peer, which is offered nothing while a target host is
        // set.
        String peerHost = socket != null && socket.getInetAddress() != null ? socket.getInetAddress().getHostName() : null;
        return offersTo(peerHost) ? delegate.chooseClientAlias(keyType, issuers, socket) : null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        // The wrapped manager is asked for a socket alias with no socket, since it may not handle
        // engines.
        return offersTo(engine != null ? engine.getPeerHost() : null) ? delegate.chooseClientAlias(keyType, issuers, null) : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Alias listing is not filtered by target host; only the two choose-client methods are.
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }
}
