/*
 * Forwards calls on the platform SSL socket factory with thiz as the factory, and forwards
 * getDefault to the platform's static default. The createSocket overloads differ only in how the
 * peer and the local end are given, and the last one wraps an existing socket in TLS.
 */
package citrix.javax.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link javax.net.ssl.SSLSocketFactory} and the {@link SocketFactory}
 * members it inherits; thiz must be an SSL socket factory.
 */
public class SSLSocketFactory {

    /**
     * Takes no thiz because the platform method is static. The declared type is the SocketFactory
     * base, so callers must cast the result to reach the SSL members.
     */
    @InterceptMethod
    public static SocketFactory getDefault() {
        return javax.net.ssl.SSLSocketFactory.getDefault();
    }

    /**
     * Returns a socket that is not yet connected, which the caller connects later.
     */
    @InterceptMethod
    public static Socket createSocket(Object thiz) throws IOException {
        return ((javax.net.ssl.SSLSocketFactory) thiz).createSocket();
    }

    @InterceptMethod
    public static Socket createSocket(Object thiz, String host, int port) throws IOException, UnknownHostException {
        return ((javax.net.ssl.SSLSocketFactory) thiz).createSocket(host, port);
    }

    @InterceptMethod
    public static Socket createSocket(Object thiz, InetAddress host, int port) throws IOException {
        return ((javax.net.ssl.SSLSocketFactory) thiz).createSocket(host, port);
    }

    /**
     * A localPort of zero lets the system choose the local port, and a null localHost lets it
     * choose the local address.
     */
    @InterceptMethod
    public static Socket createSocket(Object thiz, String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return ((javax.net.ssl.SSLSocketFactory) thiz).createSocket(host, port, localHost, localPort);
    }

    @InterceptMethod
    public static Socket createSocket(Object thiz, InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return ((javax.net.ssl.SSLSocketFactory) thiz).createSocket(address, port, localAddress, localPort);
    }

    /**
     * Layers TLS over the already connected socket s, with host and port naming the peer for the
     * handshake. When autoClose is true, closing the returned socket also closes s.
     */
    @InterceptMethod
    public static Socket createSocket(Object thiz, Socket s, String host, int port, boolean autoClose) throws IOException {
        return ((javax.net.ssl.SSLSocketFactory) thiz).createSocket(s, host, port, autoClose);
    }

    /**
     * The default suites are the ones enabled on new sockets, a subset of the supported list
     * below.
     */
    @InterceptMethod
    public static String[] getDefaultCipherSuites(Object thiz) {
        return ((javax.net.ssl.SSLSocketFactory) thiz).getDefaultCipherSuites();
    }

    @InterceptMethod
    public static String[] getSupportedCipherSuites(Object thiz) {
        return ((javax.net.ssl.SSLSocketFactory) thiz).getSupportedCipherSuites();
    }
}
