/*
 * The constructor binds the loopback socket and makes a fresh token; run then accepts connections
 * until stop, giving each one its own thread. Each connection carries exactly one request: handle
 * checks the client, unwraps a CONNECT into TLS if needed, and forward relays one request and one
 * response before the socket is closed. The server socket and the running flag are the only state
 * shared between the accept loop, stop and the status getters.
 */
package com.pelvaro.mvpn.a;

import android.content.Context;
import android.util.Base64;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.c.Logger2;
import com.pelvaro.mvpn.connection.ConnectionParams;
import com.pelvaro.mvpn.security.CertificateProvider;
import com.pelvaro.mvpn.tunnel.TunnelSockets;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * The older stack's local proxy on 127.0.0.1. A client is let in when its User-Agent names the
 * proxy id or its Basic proxy credentials carry the proxy token. Requests for tunnelled hosts (the
 * split tunnel rules, or the given domains) go to the gateway's SecureBrowse service with the
 * session cookie of ConnectionParams; others go straight to their host. A CONNECT is answered and
 * the TLS that follows is ended here, so the request inside takes the same way.
 */
public class MitmProxyTask implements Runnable {
    private static final String TAG = "MVPN-MITM-Proxy";
    private static final Logger2 logger = Logger2.getInstance();
    private final Context context;
    private final String proxyId;
    /**
     * Matched with List.contains, so only exact, case-sensitive host names count; subdomains are
     * not included.
     */
    private final ArrayList<String> tunneledDomains;
    private final TunnelConfiguration config;
    private final String proxyToken;
    /**
     * Stays null when binding fails; running then stays false, so run returns at once and getPort
     * reports -1.
     */
    private ServerSocket serverSocket;
    /**
     * Volatile so a stop called on another thread is seen by the accept loop.
     */
    private volatile boolean running;

    public MitmProxyTask(Context context, String proxyId, ArrayList<String> tunneledDomains, TunnelConfiguration config) {
        this.context = context;
        this.proxyId = proxyId;
        this.tunneledDomains = tunneledDomains;
        this.config = config;
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        // 16 random bytes encode to 24 URL-safe Base64 characters with padding, on one line.
        proxyToken = Base64.encodeToString(token, Base64.NO_WRAP | Base64.URL_SAFE);
        try {
            // Port 0 lets the system pick a free port, read back through getPort; the backlog is
            // 50 and only loopback clients can reach the address.
            serverSocket = citrix.java.net.ServerSocket.createObject(0, 50, InetAddress.getByName("127.0.0.1"));
            // Set only after the bind succeeds, so a failed bind leaves run a no-op and isRunning
            // false.
            running = true;
        } catch (IOException e) {
            logger.error(TAG, "Cannot open the proxy socket", e);
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                Socket socket = citrix.java.net.ServerSocket.accept(serverSocket);
                // There is no pool: every accepted client gets a new thread that ends when its one
                // request is done.
                new Thread(() -> handle(socket), TAG).start();
            } catch (IOException e) {
                // After stop closes the socket, the blocked accept throws; running is already
                // false then, so that expected failure is not logged.
                if (running) {
                    logger.error(TAG, "Accept failed", e);
                }
            }
        }
    }

    public void stop() {
        // Cleared before the close so the loop exits instead of logging the accept failure the
        // close causes.
        running = false;
        try {
            if (serverSocket != null) {
                citrix.java.net.ServerSocket.close(serverSocket);
            }
        } catch (IOException e) {
            logger.error(TAG, "Closing the proxy socket failed", e);
        }
    }

    public String getProxyToken() {
        return proxyToken;
    }

    public int getPort() {
        return serverSocket != null ? citrix.java.net.ServerSocket.getLocalPort(serverSocket) : -1;
    }

    public boolean isRunning() {
        return running && serverSocket != null && !citrix.java.net.ServerSocket.isClosed(serverSocket);
    }

    private void handle(Socket socket) {
        HttpContext httpContext = new BasicHttpContext();
        // Kept in the context so the finally block can close the socket on every path, the 407
        // challenge included.
        httpContext.setAttribute("wrappedSocket", new WrappedSocket(socket));
        try {
            DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8192);
            connection.bind(socket);
            HttpRequest request = receive(connection);
            if (!isClient(request)) {
                logger.warn(TAG, "Client not recognised, challenging");
                // The 407 carries a Basic challenge and no body; a client that retries must open a
                // new connection, as this one is closed.
                send(connection, new BasicHttpResponse(HttpVersion.HTTP_1_1, 407, "Proxy Authentication Required"),
                        "Proxy-Authenticate", "Basic realm=mitmProxy");
                return;
            }
            Helper.cleanRequestHeaders(request);
            URI target = URI.create(request.getRequestLine().getUri());
            if ("CONNECT".equalsIgnoreCase(request.getRequestLine().getMethod())) {
                // Adding a scheme lets the "host:port" target of a CONNECT parse as an authority:
                // "intranet:443" gives host "intranet" and port 443.
                URI authority = URI.create("tunnel://" + request.getRequestLine().getUri());
                OutputStream output = citrix.java.net.Socket.getOutputStream(socket);
                // Written straight to the socket before the TLS handshake, because the client
                // starts TLS as soon as it reads this line.
                output.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes());
                output.flush();
                // TLS is ended on the same socket with the certificate TunnelSockets provides; the
                // client must accept it for the inner request to be read.
                SSLSocket sslSocket = TunnelSockets.createSslSocket(socket, context);
                DefaultBHttpServerConnection inner = new DefaultBHttpServerConnection(8192);
                inner.bind(sslSocket);
                HttpRequest innerRequest = receive(inner);
                Helper.cleanRequestHeaders(innerRequest);
                // The inner request uses the scheme https and the host and port of the CONNECT,
                // not anything from the inner request line.
                forward(inner, innerRequest, "https", authority.getHost(), authority.getPort());
            } else {
                // A plain proxy request carries an absolute URI, so its scheme, host and port come
                // from there; a missing port is -1.
                forward(connection, request, target.getScheme(), target.getHost(), target.getPort());
            }
        } catch (Exception e) {
            // Failures are only logged; the client sees the connection close without a response.
            logger.error(TAG, "Proxying failed: " + e.getMessage());
        } finally {
            Helper.closeWrappedSocket(httpContext);
        }
    }

    /**
     * Reads the headers and then the body, so forward can buffer the entity of a POST or PUT.
     */
    private static HttpRequest receive(DefaultBHttpServerConnection connection) throws Exception {
        HttpRequest request = connection.receiveRequestHeader();
        if (request instanceof HttpEntityEnclosingRequest) {
            connection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
        }
        return request;
    }

    private boolean isClient(HttpRequest request) {
        if (Helper.isValidRequest(request)) {
            return true;
        }
        for (Header header : request.getHeaders("Proxy-Authorization")) {
            if (header.getValue() != null && Helper.isMitmBasicAuth(header.getValue())) {
                return true;
            }
        }
        return false;
    }

    private boolean isTunnelled(String host) {
        return tunneledDomains.contains(host)
                || (config.getSplitTunnelRules() != null && config.getSplitTunnelRules().shouldTunnel(host));
    }

    private void forward(DefaultBHttpServerConnection client, HttpRequest request, String scheme, String host, int port)
            throws Exception {
        URI uri = URI.create(request.getRequestLine().getUri());
        // The raw parts keep the percent-encoding the client sent, and an empty path becomes "/".
        String pathAndQuery = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        // A port of -1 or 0 is left out, so "intranet" with -1 stays "intranet".
        String hostPort = host + (port > 0 ? ":" + port : "");
        ConnectionParams params = ConnectionParams.getCurrent();
        // Tunnelling needs a current gateway session; without one, even tunnelled hosts go
        // straight to their host.
        boolean tunnelled = params != null && isTunnelled(host);
        // For host "intranet:8080" and path "/x?y=1" over http, the gateway URL is the gateway's
        // scheme, host and port followed by "/SecureBrowse/http/intranet:8080/x?y=1".
        String url = tunnelled
                ? params.getScheme() + "://" + params.getGatewayHost() + ":" + params.getPort() + "/SecureBrowse/" + scheme + "/" + hostPort + pathAndQuery
                : scheme + "://" + hostPort + pathAndQuery;
        HttpURLConnection connection = (HttpURLConnection) citrix.java.net.URL.openConnection(citrix.java.net.URL.createObject(url));
        if (connection instanceof HttpsURLConnection) {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Outbound HTTPS presents the client keys from CertificateProvider and checks the
            // server with the TrustStore manager.
            sslContext.init(CertificateProvider.getKeyManagers(context, null), new TrustManager[]{TrustStore.getTrustManager()}, null);
            citrix.javax.net.ssl.HttpsURLConnection.setSSLSocketFactory((HttpsURLConnection) connection, sslContext.getSocketFactory());
        }
        // Redirects are passed back to the client as 3xx with their Location rather than followed
        // here.
        connection.setInstanceFollowRedirects(false);
        citrix.java.net.HttpURLConnection.setRequestMethod(connection, request.getRequestLine().getMethod());
        for (Header header : request.getAllHeaders()) {
            // Host and Content-Length are left for HttpURLConnection to set from the URL and the
            // fixed length of the body.
            if (!header.getName().equalsIgnoreCase("Host") && !header.getName().equalsIgnoreCase("Content-Length")) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
        }
        if (tunnelled) {
            // The session cookie is added next to any cookies the client sent, and the gateway
            // header names the gateway host.
            connection.addRequestProperty("Cookie", params.getCookie());
            connection.setRequestProperty("x-citrix-gateway", params.getGatewayHost());
        }
        if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
            // The whole body is buffered in memory so its length is known for fixed-length
            // streaming.
            byte[] body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.getOutputStream().write(body);
        }
        // Asking for the code sends the request and reads the status line.
        int code = citrix.java.net.HttpURLConnection.getResponseCode(connection);
        String reason = citrix.java.net.HttpURLConnection.getResponseMessage(connection);
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, reason != null ? reason : "");
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            String name = field.getKey();
            // The null key holds the status line; framing and connection headers are dropped
            // because the reply is re-framed below.
            if (name != null && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Connection")
                    && !name.equalsIgnoreCase("Content-Length")) {
                for (String value : field.getValue()) {
                    response.addHeader(name, value);
                }
            }
        }
        // With no Content-Length or Transfer-Encoding left, the body ends when the connection
        // closes, which this header announces.
        response.setHeader("Connection", "close");
        // For codes of 400 and up getInputStream throws, so the error stream is read; it may be
        // null, and then no entity is sent.
        InputStream body = code >= 400 ? citrix.java.net.HttpURLConnection.getErrorStream(connection) : connection.getInputStream();
        if (body != null) {
            response.setEntity(new InputStreamEntity(body));
        }
        client.sendResponseHeader(response);
        client.sendResponseEntity(response);
        client.flush();
        // Disconnects only after the whole entity has been copied to the client.
        citrix.java.net.HttpURLConnection.disconnect(connection);
    }

    private static void send(DefaultBHttpServerConnection connection, HttpResponse response, String name, String value)
            throws Exception {
        response.setHeader(name, value);
        response.setHeader("Content-Length", "0");
        connection.sendResponseHeader(response);
        connection.flush();
    }
}
