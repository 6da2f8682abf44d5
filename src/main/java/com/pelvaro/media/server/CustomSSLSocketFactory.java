/*
 * Supplies TLS client sockets for the HTTP client's connection layer, using the key managers given
 * to the constructor and, when trustAll is set, a TrustAllManager in place of default trust
 * managers. The SSL context is built lazily on first use and cached. Both createSocket methods
 * take their socket factory from that context. connectSocket then binds, connects and sets the
 * read timeout through static wrapper calls rather than methods on the socket.
 */
package com.pelvaro.media.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Custom Socket factory.
 */
public class CustomSSLSocketFactory implements SocketFactory, LayeredSocketFactory {
    private SSLContext sslcontext = null;
    private KeyManager[] mKeyManager = null;
    private boolean     bTrustAll;

    private static final String TLS = "TLS";

    public CustomSSLSocketFactory(KeyManager[] km, boolean trustAll) {
        mKeyManager = km;
        bTrustAll = trustAll;

    }

    /**
     * Builds the context only on the first call and reuses it afterwards, so later changes cannot
     * reach an existing context. Any failure is rethrown as an IOException carrying only the
     * original message.
     */
    private SSLContext getSSLContext() throws IOException {
        if (this.sslcontext == null) {
            try {
                SSLContext ctx = SSLContext.getInstance(TLS);
                TrustManager tm[] = null;
                // When trustAll is false, tm stays null and null is passed on as the trust manager
                // list.
                if (bTrustAll) {
                    tm = new TrustManager[] { new TrustAllManager(null) };
                }
                citrix.javax.net.ssl.SSLContext.init(ctx, mKeyManager, tm, null);
                this.sslcontext = ctx;
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
        return this.sslcontext;
    }

    // Customized code to make citrix.javax.net.ssl.* calls
    public Socket connectSocket(
            Socket socket,
            String host,
            int port,
            InetAddress localAddress,
            int localPort,
            HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in by the caller is cast to SSLSocket, so it must already be one;
        // otherwise a fresh one comes from createSocket().
        SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());

        try {
            // Binds only when a local address or a positive port is asked for. For example, an
            // address with port -1 binds to that address on port 0.
            if ((localAddress != null) || (localPort > 0)) {
                // we need to bind explicitly
                if (localPort < 0) {
                    localPort = 0; // indicates "any"
                }
                InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
                citrix.javax.net.ssl.SSLSocket.bind(sslsock, isa);
            }
            citrix.javax.net.ssl.SSLSocket.connect(sslsock, remoteAddress, connTimeout);
            citrix.javax.net.ssl.SSLSocket.setSoTimeout(sslsock, soTimeout);
        } catch (IOException e) {
            // Only a socket created here is closed on failure; a caller's socket is left for the
            // caller to handle.
            if (socket == null) {
                sslsock.close();
            }
            throw e;
        }
        return sslsock;
    }

    // Customized code to make citrix.javax.net.ssl.* calls
    public Socket createSocket() throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(getSSLContext().getSocketFactory());
    }

    // Customized code to make citrix.javax.net.ssl.* calls
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
            UnknownHostException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(getSSLContext().getSocketFactory(),
                socket,
                host,
                port,
                autoClose);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and the hash depend only on the class, so two instances with different key
        // managers or trust settings compare equal.
        return ((obj != null) && obj.getClass().equals(CustomSSLSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return CustomSSLSocketFactory.class.hashCode();
    }

    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        return true;
    }

}
