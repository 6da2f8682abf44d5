package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.net.TrafficStats;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.network.ExecutorHolder;
import com.pelvaro.mvpn.network.ProxyConnectionFactory;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.ssl.androidnative.CitrixJSSEProvider;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.mvpn.network.CryptoSslSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

/**
 * Local proxy server which creates and handles the loopback ServerSocket.
 * Singleton, only 1 instance in memory at a time.
 */
public class ProxyServer {
    private static final String TAG = "MITMv2-ProxyServer";
    private static final MitmLogger logger = MitmLogger.getInstance();
    private static ProxyServer instance = null;
    /**
     * Static, so it is shared by every ProxyServer instance, including ones built through the
     * public test constructor.
     */
    private static ServerSocket serverSocket = null;
    private ProxyConnectionFactory tunnelClient;
    private boolean libraryLoaded = false;
    private static String userAgent = null;

    @VisibleForTesting
    public ProxyServer() {
    }

    /**
     * The accept loop which accepts new incoming connections and
     * hands them to the connection factory.
     */
    private void acceptLoop(Context context) {
        // Tags the sockets of this thread for Android traffic accounting. The thread id is cast to
        // int.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        // Placeholder so the port in the drop log and the final close have a socket before any
        // accept succeeds.
        Socket clientSocket = citrix.java.net.Socket.createObject();
        // Runs until the executor thread is interrupted or stop() closes the server socket.
        while (!Thread.interrupted() && !isClosed()) {
            try {
                clientSocket = citrix.java.net.ServerSocket.accept(getServerSocket());
                // 60000 ms read timeout on each accepted client socket.
                citrix.java.net.Socket.setSoTimeout(clientSocket, 60000);

                tunnelClient.submitConnection(clientSocket, context);
                // The accepted socket stays open for the submitted connection, so a fresh
                // placeholder takes its place here.
                clientSocket = citrix.java.net.Socket.createObject();
                continue;
            } catch (SocketTimeoutException te) {
                logger.debugMasked(TAG, "Handled common socket timeout exception: " + te.getMessage(), null);
            } catch (SocketException e) {
                logger.debugMasked(TAG, "Failed to set socket option - read timeout: ", e.getMessage());
            } catch (IOException | RejectedExecutionException e) {
                // A hand-off refused by the executor that stop() shut down drops the socket too.
                logger.infoMasked(TAG,
                        "Connection with: " + citrix.java.net.Socket.getPort(clientSocket) + " dropped:  "
                        + e.getMessage(), null);
            }
            // Only reached after an exception, so a socket handed to the factory is not closed
            // here.
            ProxyHelper.closeSocket(clientSocket);
        }
        ProxyHelper.closeSocket(clientSocket);
    }

    private static void setUserAgent(String useragent) {
        userAgent = useragent;
    }
    public static synchronized ProxyServer getInstance() {
        if (instance == null) {
            instance = new ProxyServer();
        }
        return instance;
    }

    /**
     * Submits the main accept loop to the executor.
     */
    private void startServer(Context context) {
        logger.infoMasked(TAG,"Proxy Server is now waiting for requests on: ",
                citrix.java.net.ServerSocket.getLocalSocketAddress(getServerSocket()) + ":"
                + citrix.java.net.ServerSocket.getLocalPort(getServerSocket()));

        Runnable acceptThread = () -> acceptLoop(context);
        // stop() shuts the executor down, and a shut-down executor rejects new tasks, so it is
        // reset first.
        ExecutorHolder.resetExecutorIfShutdown();
        ExecutorHolder.getExecutor().submit(acceptThread);            // Start server
    }

    /**
     * @return the port of the server.
     */
    public static int getPort() {
        if (getServerSocket() != null) {
            return citrix.java.net.ServerSocket.getLocalPort(getServerSocket());
        }
        // -1 means no server socket exists.
        return -1;
    }
    public static String getUserAgent() {
        return userAgent;
    }
    private static ServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * @return true if main server socket is closed
     */
    public static boolean isClosed() {
        if (getServerSocket() != null) {
            return citrix.java.net.ServerSocket.isClosed(getServerSocket());
        }
        return true;
    }
    private static void createServerSocket() throws IOException {
        serverSocket = citrix.java.net.ServerSocket.createObject(0, 1000, InetAddress.getByName("127.0.0.1"));
        citrix.java.net.ServerSocket.setReceiveBufferSize(serverSocket, 81920);
    }

    /**
     * Close main server socket and return if it is closed.
     */
    public static boolean stop() {
        // Nulling the field makes isClosed() return true, so the next start() creates a new
        // socket.
        ProxyHelper.closeServerSocket(serverSocket);
        serverSocket = null;
        ExecutorHolder.getExecutor().shutdown();
        return isClosed();
    }

    /**
     * Enables FIPS mode in the native SSL library and fails if it stays disabled.
     */
    @VisibleForTesting
    public void enableFips() {
        // -1 stands for a failed native query and forces a setFIPSMode(1) attempt.
        int fipsMode = -1;
        try {
            fipsMode = CitrixSSLSocketFactory.getFIPSMode();
        } catch (UnsatisfiedLinkError error) {
            logger.debugMasked(TAG, "Failed to getFIPSMode: " + error.getMessage(), null);
        }
        if (fipsMode != 1) {
            boolean result = CitrixSSLSocketFactory.setFIPSMode(1);
            logger.debugMasked(TAG,
                    "Enabling FIPS result = " + result,
                    null);
            fipsMode = CitrixSSLSocketFactory.getFIPSMode();
        } else {
            logger.debugMasked(TAG, "FIPS mode is already enabled.", null);
        }

        // Make sure that FIPS mode is enabled now.
        if (fipsMode != 1) {
            throw new RuntimeException("Failed to enable FIPS mode.");
        }
    }

    /**
     * Starts the proxy server if it is not running yet: creates a new
     * serverSocket and submits the accept loop.
     * @throws IOException in case of issue with the ServerSocket.
     */
    public void start(Context context, TunnelConfiguration tunnelConfiguration, String userAgent) throws TunnelException, IOException,
            UnsatisfiedLinkError {
        // The user agent and connection factory are replaced on every call. Only socket creation
        // depends on the server being closed.
        setUserAgent(userAgent);
        tunnelClient = new ProxyConnectionFactory(tunnelConfiguration, userAgent);
        if (isClosed()) {
            logger.infoMasked(TAG, "Starting Proxy Server...", null);
            createServerSocket();
            if (getServerSocket() != null) {
                if (tunnelConfiguration.isFipsMode()) {
                    logger.debugMasked(TAG, "Using FIPS configuration.", null);
                    try {
                        // The native library must be loaded before the provider and FIPS calls,
                        // which use native code.
                        loadNativeLibrary();
                        // Position 1 gives the provider the highest priority while the FIPS socket
                        // factory is set up.
                        java.security.Security.insertProviderAt(new CitrixJSSEProvider(), 1);
                        enableFips();
                        // Called for the side effect of creating the factory while the provider is
                        // registered.
                        if (CryptoSslSocketFactory.getInstance(context) != null) {
                            logger.debugMasked(TAG, "Initialize SSL socket factory for FIPS mode.", null);
                        }
                    } catch (Throwable t) {
                        ProxyHelper.closeServerSocket(serverSocket);
                        serverSocket = null;
                        throw t;
                    }
                } else {
                    logger.debugMasked(TAG, "Using non-FIPS configuration.", null);
                }
                // Runs in both branches, so the provider named CitrixJSSE is only registered
                // during FIPS setup.
                java.security.Security.removeProvider("CitrixJSSE");
                startServer(context);
            }
        }
    }

    @VisibleForTesting
    public void loadNativeLibrary() throws UnsatisfiedLinkError {
        // Per-instance flag. It keeps the library setup to once for this instance.
        if (!libraryLoaded) {
            System.loadLibrary("fullsslsdk");
            logger.debugMasked(TAG, "Successfully loaded SSL library.", null);
            CitrixSSLSocketFactory.enableDebug(false);
            CitrixSSLSocketFactory.setupSSLSDK(0, null);
            libraryLoaded = true;
        }
    }
}
