package com.pelvaro.mvpn.network;

import android.content.Context;
import android.net.TrafficStats;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.mitm.MitmHandler;
import com.pelvaro.mvpn.mitm.MitmLogger;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.net.Socket;
import java.net.SocketException;

/**
 * Hands inbound proxy connections to the MITM handler on a background executor.
 */
public class ProxyConnectionFactory {
    private static final MitmLogger logger = MitmLogger.getInstance();

    private TunnelConfiguration tunnelConfiguration;
    private SplitTunnelRules splitTunnelRules;
    private String hostName;

    /**
     * A null configuration throws TunnelException. The split tunnel rules are read once, here.
     */
    public ProxyConnectionFactory(TunnelConfiguration tunnelConfiguration, String hostName) throws TunnelException {
        this.tunnelConfiguration = tunnelConfiguration;
        this.hostName = hostName;
        if (tunnelConfiguration == null) {
            logger.errorMasked("MITMv2-ProxyConnFact", "Missing tunnel configuration", null);
            throw new TunnelException("Missing tunnel configuration.");
        }

        this.splitTunnelRules = tunnelConfiguration.getSplitTunnelRules();
    }

    /**
     * Handle the proxy server connection with the MITM handler.
     *
     * @param clientSocket client connection
     * @param appContext   application context
     */
    private void handleConnection(final Socket clientSocket, final Context appContext) {
        // Tags this thread's traffic with its thread id for TrafficStats. The int cast truncates
        // ids beyond int range.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        // Each connection gets a new MitmHandler, so handlers share only the configuration, rules
        // and host name.
        MitmHandler proxyConnectionHandler = new MitmHandler(tunnelConfiguration, splitTunnelRules);
        proxyConnectionHandler.handleConnection(clientSocket, appContext, hostName);
    }

    /**
     * Submit the proxy server connection to an async task.
     *
     * @param clientSocket client connection
     * @param appContext   application context
     */
    public void submitConnection(final Socket clientSocket, final Context appContext) throws SocketException {
        // Null or closed sockets are rejected synchronously, before anything is queued.
        if (clientSocket == null || citrix.java.net.Socket.isClosed(clientSocket)) {
            throw new SocketException("Cannot handle connection, socket from client is null or closed...");
        } else {
            Runnable task = () -> handleConnection(clientSocket, appContext);
            // The returned Future is discarded, so exceptions thrown inside the task never reach
            // this caller.
            ExecutorHolder.getExecutor().submit(task);
        }
    }
}
