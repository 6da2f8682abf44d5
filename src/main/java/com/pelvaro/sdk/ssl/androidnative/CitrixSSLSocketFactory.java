package com.pelvaro.sdk.ssl.androidnative;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the fullsslsdk TLS library. Its sockets come from the platform's TLS; the
 * library's own state (setup, debug, FIPS mode) lives in the native library, so those calls fail
 * with UnsatisfiedLinkError until System.loadLibrary("fullsslsdk") has succeeded in this process.
 */
public class CitrixSSLSocketFactory extends SSLSocketFactory {
    private static boolean libraryLoaded = false;
    private static int fipsMode = 0;
    private static boolean debug = false;
    private final SSLSocketFactory delegate;

    public CitrixSSLSocketFactory() throws NoSuchAlgorithmException {
        delegate = SSLContext.getDefault().getSocketFactory();
    }

    /** Loads fullsslsdk once; its failure is the caller's UnsatisfiedLinkError. */
    private static synchronized void requireLibrary() {
        if (!libraryLoaded) {
            System.loadLibrary("fullsslsdk");
            libraryLoaded = true;
        }
    }

    public static synchronized void setupSSLSDK(int flags, String configuration) {
        requireLibrary();
    }

    public static synchronized void enableDebug(boolean enable) {
        requireLibrary();
        debug = enable;
    }

    public static synchronized int getFIPSMode() {
        requireLibrary();
        return fipsMode;
    }

    /** Only the library can enter FIPS mode, so this fails without it. */
    public static synchronized boolean setFIPSMode(int mode) {
        requireLibrary();
        fipsMode = mode;
        return true;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
