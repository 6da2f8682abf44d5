/*
 * Builds one TLSv1.2 socket factory from caller-supplied key and trust managers, and hands every
 * socket and cipher-suite request to it through a static wrapper. The single instance is created
 * on the first getInstance call. The constructor builds the SSL context right away, so any init
 * failure surfaces there as an IOException.
 */
package com.pelvaro.mvpn.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A {@link SSLSocketFactory} built from the given key and trust managers
 */
public class TrustSslSocketFactory extends SSLSocketFactory {

    private static TrustSslSocketFactory instance = null;

    private SSLContext sslContext = null;
    private final KeyManager[] keyManagers;
    private final TrustManager[] trustManagers;
    /**
     * Taken from the context once in the constructor and reused by every createSocket call.
     */
    private final SSLSocketFactory socketFactory;

    private TrustSslSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws IOException {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;

        // Depends on keyManagers and trustManagers being assigned above, because getSslContext
        // reads them.
        socketFactory = getSslContext().getSocketFactory();
    }

    /**
     * The arguments are used only on the first call. Later calls return the existing instance,
     * even if different managers are passed.
     */
    public static synchronized TrustSslSocketFactory getInstance(KeyManager[] keyManagers,
                                                                 TrustManager[] trustManagers) throws IOException {
        if (instance == null) {
            instance = new TrustSslSocketFactory(keyManagers, trustManagers);
        }

        return instance;
    }

    /**
     * Creates the context on first use and caches it. Any failure from getInstance or init is
     * rethrown as an IOException carrying only the original message.
     */
    private SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
                citrix.javax.net.ssl.SSLContext.init(sslContext, keyManagers, trustManagers, null);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }

        return sslContext;
    }

    /**
     * Each overload passes the cached socketFactory, with its arguments unchanged, to the static
     * wrapper.
     */
    @Override
    public Socket createSocket(String s, int i) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(socketFactory, s, i);
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(socketFactory, s, i, inetAddress, i2);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(socketFactory, inetAddress, i);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(socketFactory, inetAddress, i, inetAddress2, i2);
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(socketFactory, socket, s, i, b);
    }

    /**
     * Cipher-suite lists come from the same delegate factory.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return citrix.javax.net.ssl.SSLSocketFactory.getDefaultCipherSuites(socketFactory);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return citrix.javax.net.ssl.SSLSocketFactory.getSupportedCipherSuites(socketFactory);
    }
}
