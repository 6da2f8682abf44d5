package com.pelvaro.mvpn.mitm;

import android.content.Context;

import citrix.java.net.URL;

import com.pelvaro.mvpn.error.SslExceptionAnalyzer;
import com.pelvaro.mvpn.error.TunnelIoException;
import com.pelvaro.mvpn.proxybuild.UserAgentPolicy;
import com.pelvaro.mvpn.request.HttpRequest2;
import com.pelvaro.mvpn.request.RequestReader;
import com.pelvaro.mvpn.tunnel.TunnelSockets;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

public class MitmHandler {

    private static final String SOCKET = "MITMv2-Connection";
    private final MitmLogger log = MitmLogger.getInstance();
    // The first SSL handshake failure closes the socket without logging an error.
    boolean retryOnHandshake = true;
    private final TunnelConfiguration tunnelConfig;
    private final SplitTunnelRules splitRules;

    public MitmHandler(TunnelConfiguration tunnelConfig, SplitTunnelRules splitRules) {
        this.tunnelConfig = tunnelConfig;
        this.splitRules = splitRules;
    }

    public void handleConnection(Socket socket, Context context, String proxyId) {
        if (socket != null) {
            try {
                HttpRequest2 request = new HttpRequest2();
                RequestReader.getInstance().read(socket, request);
                log.debugMasked(SOCKET, "[Proxy] Validating request", null);
                if (ProxyHelper.matchesClient(request, proxyId) || UserAgentPolicy.isEnabled()) {
                    String targetHost = request.getRequestLine().getHost();
                    int targetPort = request.getRequestLine().getPort();
                    boolean isConnect = request.getRequestLine().getMethod().equalsIgnoreCase("CONNECT");
                    log.logRequestBody(request);
                    if (splitRules != null && splitRules.shouldTunnel(targetHost)) {
                        if (isConnect) {
                            log.debugMasked(SOCKET, "[Proxy] Preparing HTTPS request to be tunneled", null);
                            establishTunnel(socket, context, targetHost, targetPort);
                        } else {
                            log.debugMasked(SOCKET, "[Proxy] Preparing HTTP request to be tunneled", null);
                            handleHttpTunnel(socket, request, context);
                        }
                    } else {
                        log.debugMasked(SOCKET, "[Proxy] Connecting directly to host", null);
                        connectDirect(socket, request, isConnect);
                    }
                } else {
                    log.warningMasked(SOCKET, "[Proxy] Proxy ID could not be validated, challenging client...", null);
                    ResponseHandler.sendProxyAuthChallenge(socket);
                }
            } catch (TunnelIoException e) {
                log.errorMasked(SOCKET, "[Proxy] VPN Client Exception found: " + e.getMessage(), null);
                ProxyHelper.closeSocket(socket);
            } catch (SSLHandshakeException e) {
                if (retryOnHandshake) {
                    retryOnHandshake = false;
                    ProxyHelper.closeSocket(socket);
                } else {
                    log.errorMasked(SOCKET, "[Proxy] SSLHandshakeException found, dropping connection: ", e.getMessage());
                    ProxyHelper.closeSocket(socket);
                }
            } catch (IOException e) {
                log.errorMasked(SOCKET, "[Proxy] IOException found, dropping connection: ", e.getMessage());
                ProxyHelper.closeSocket(socket);
            }
        }
    }

    /** The port of the gateway's URL, 443 when it names none. */
    private static int gatewayPort() {
        GatewayParams params = GatewayParams.getInstance();
        int port = params != null && params.getGatewayUri() != null ? params.getGatewayUri().getPort() : -1;
        return port > 0 ? port : 443;
    }

    private void handleHttpTunnel(Socket socket, HttpRequest2 request, Context context) throws IOException {
        HttpsURLConnection conn;
        InputStream streams;
        request.setHttps(false);
        if (UserAgentPolicy.isEnabled() && !ProxyHelper.matchesClient(request, ProxyServer.getUserAgent())) {
            log.errorMasked(SOCKET, "[HTTP] User-agent check failed closing socket.", null);
            ProxyHelper.closeSocket(socket);
        } else {
            conn = RequestHandler.openTunneledConnection(context, tunnelConfig, gatewayPort(), request);
            streams = TunnelSockets.openTunnelStream(conn, new TunnelSockets(false, context, request.getHeaders().getHostHeader()), context, request, tunnelConfig);
            StreamPump.pipeStream(streams, citrix.java.net.Socket.getOutputStream(socket), "[HTTP] Tunnel -> Application]", request, conn);
        }
    }

    private void connectDirect(Socket socket, HttpRequest2 request, boolean isConnect) {
        if (socket != null && request != null && request.getRequestLine() != null) {
            Socket conn = null;
            try {
                conn = RequestHandler.openSocket(request);
                if (isConnect) {
                    String addr = request.getRequestLine().getHost();
                    int port = request.getRequestLine().getPort();
                    ResponseHandler.writeHeaders(citrix.java.net.Socket.getOutputStream(socket), addr, port, "Connected to proxy", "HTTP/1.1 200 Connection Established");
                } else {
                    String headers = request.getRequestLine().getRawLine() + "\r\n" + request.getHeaders().format(true, false);
                    if (RequestHandler.hasRequestBody(request.getRequestLine().getMethod()) && request.getBody() != null) {
                        headers = headers + new String(request.getBody(), StandardCharsets.ISO_8859_1);
                    }

                    StreamPump.writeSync(citrix.java.net.Socket.getOutputStream(conn), headers.getBytes(StandardCharsets.ISO_8859_1), "[Direct HTTP] from host to proxy");
                }

                StreamPump.pipeStream(citrix.java.net.Socket.getInputStream(conn), citrix.java.net.Socket.getOutputStream(socket), "[Direct] From host to proxy", request, (HttpsURLConnection)null);
                StreamPump.pipeStream(citrix.java.net.Socket.getInputStream(socket), citrix.java.net.Socket.getOutputStream(conn), "[Direct] From proxy to host", request, (HttpsURLConnection)null);
            } catch (IOException e) {
                this.log.errorMasked("MITMv2-Connection", "[Direct] Cannot create request from proxy: " + e.getMessage(), null);
                ProxyHelper.closeSocket(socket);
                if (conn != null) {
                    ProxyHelper.closeSocket(conn);
                }
            }
        } else {
            ProxyHelper.closeSocket(socket);
        }
    }

    private void establishTunnel(Socket socket, Context context, String targetHost, int targetPort) throws IOException {
        ResponseHandler.writeHeaders(citrix.java.net.Socket.getOutputStream(socket), targetHost, targetPort, "Connected to proxy", "HTTP/1.1 200 Connection Established");
        SSLSocket decryptedSocket = TunnelSockets.createSslSocket(socket, context);
        this.log.debugMasked("MITMv2-Connection", "[HTTPS] VPN Tunnel created.", null);
        HttpRequest2 request = new HttpRequest2();
        request.setHttps(true);
        RequestReader.getInstance().read(decryptedSocket, request);
        this.log.debugMasked("MITMv2-Connection", "[HTTPS] Original request analyzed.", null);
        if (UserAgentPolicy.isEnabled() && !ProxyHelper.matchesClient(request, ProxyServer.getUserAgent())) {
            this.log.errorMasked("MITMv2-Connection", "[HTTPS] User-agent check failed closing socket.", null);
            ProxyHelper.closeSocket(socket);
        } else {
            HttpsURLConnection conn = RequestHandler.openTunneledConnection(context, tunnelConfig, gatewayPort(), request);
            this.log.debugMasked("MITMv2-Connection", "[HTTPS] Established VPN connection to HTTPS host: ", URL.toString(citrix.javax.net.ssl.HttpsURLConnection.getURL(conn)));
            TunnelSockets tunnelSockets = new TunnelSockets(false, context, request.getHeaders().getHostHeader());

            try {
                InputStream gateway = TunnelSockets.openTunnelStream(conn, tunnelSockets, context, request, tunnelConfig);
                StreamPump.pipeStream(gateway, citrix.javax.net.ssl.SSLSocket.getOutputStream(decryptedSocket), "[HTTPS] Tunnel -> Application]", request, conn);
            } catch (SSLException e) {
                this.log.warningMasked("MITMv2-Connection", "[HTTPS] Handling SSLException for host: ", request.getRequestLine().getHost());
                boolean shouldRetry = SslExceptionAnalyzer.retryWithClientCert(context, true, e);
                if (!shouldRetry) {
                    throw e;
                }
            }

        }
    }
}
