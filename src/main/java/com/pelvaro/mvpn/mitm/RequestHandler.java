/*
 * Turns a parsed, intercepted HttpRequest2 into an outbound connection by one of three routes.
 * These are an HTTPS connection through the gateway's SecureBrowse path, a direct URL connection
 * to the original destination, and a raw socket to that destination. Each route removes the
 * Proxy-Authorization header and strips the proxy's own user agent from the request. Each also
 * builds its target URI from the request line, falling back to the Host header for host and port.
 * The two URL routes copy the request headers, set the method, write a body only for methods in
 * methodsWithBody, and connect without following redirects, leaving the response to the caller.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import citrix.java.net.URL;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.request.HttpRequest2;
import com.pelvaro.mvpn.network.ClientCertSslSocketFactory;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper class that contains the static methods to perform actions
 * based on an http request like building an URI.
 *
 */
public class RequestHandler {
    private static final String TAG = "MITMv2-RequestHandler";
    private static final MitmLogger logger = MitmLogger.getInstance();
    /// The methodsWithBody list represents only the methods will have body.
    private static final List<String> methodsWithBody =
            new ArrayList<String>(Arrays.asList("DELETE", "PATCH", "POST", "PUT"));

    /**
     * Builds the URI of the original destination of the request.
     * @param httpRequest
     * @throws URISyntaxException if the generated URI has an error
     * @return the URI to the final destination.
     */
    @VisibleForTesting
    public static URI buildGatewayUri(HttpRequest2 httpRequest) throws URISyntaxException {
        // Scheme and default port depend only on isSecure; e.g. a secure request with no port in
        // its request line or Host header targets https on 443.
        int default_port = httpRequest.isSecure() ? 443 : 80;
        String scheme = httpRequest.isSecure() ? "https" : "http";

        // The host is taken from the request line and falls back to the Host header when the
        // request-line host is null or empty.
        String uripath = httpRequest.getRequestLine().getHost() != null
                && !httpRequest.getRequestLine().getHost().isEmpty()
                ? httpRequest.getRequestLine().getHost() : httpRequest.getRequestHeaders().getHost(false);

        int port;
        // Port precedence is request line, then Host header, then the scheme default; at each
        // level -1 means no port was given.
        if (httpRequest.getRequestLine().getPort() != -1) {
            port = httpRequest.getRequestLine().getPort();
        } else if (httpRequest.getRequestHeaders().getPort() != -1) {
            port = httpRequest.getRequestHeaders().getPort();
        } else {
            port = default_port;
        }

        // The multi-argument URI constructor quotes characters that are illegal in each component,
        // and throws URISyntaxException if the result is still invalid.
        URI gatewayUri = new URI(scheme,
                httpRequest.getRequestLine().getUserInfo(), uripath, port,
                httpRequest.getRequestLine().getPath(), httpRequest.getRequestLine().getQuery(),
                httpRequest.getRequestLine().getFragment()
        );

        return gatewayUri;
    }

    /**
     * Builds an URI for secure browse service inside the gateway.
     * @param gwAddress of the gateway.
     * @param gwPort of the gateway.
     * @param httpRequest
     * @throws URISyntaxException if the generated URI has an error
     * @return the URI to the final destination inside the Gateway.
     */
    @VisibleForTesting
    public static URI buildSecureBrowseUri(String gwAddress, int gwPort, HttpRequest2 httpRequest)
            throws URISyntaxException {
        String scheme = "https";
        // The original scheme, host, optional port and path are packed into the gateway path, e.g.
        // a secure request to example.org on port 8443 with path /a becomes
        // /SecureBrowse/https/example.org:8443/a. Query and fragment stay on the outer URI.
        String path = "/SecureBrowse/" + (httpRequest.isSecure() ? "https" : "http") + "/"
                + (httpRequest.getRequestLine().getHost() != null
                ? httpRequest.getRequestLine().getHost() : httpRequest.getRequestHeaders().getHost(false))
                + buildPortSuffix(httpRequest)
                + httpRequest.getRequestLine().getPath();
        // The outer URI always uses https and drops the user info; its authority is the gateway
        // address plus the port passed in.
        URI secureBrowseUri = new URI(scheme, (String) null,
                gwAddress, gwPort, path, httpRequest.getRequestLine().getQuery(),
                httpRequest.getRequestLine().getFragment()
        );
        return secureBrowseUri;
    }
    public static HttpsURLConnection openTunneledConnection(
            Context context,
            TunnelConfiguration tunnelConfiguration, int serverPort,
            HttpRequest2 httpRequest) throws IOException {
        HttpsURLConnection connection = null;
        try {
            // Header clean-up runs before headers are copied onto the connection, so the removed
            // values are never sent to the gateway.
            normalizeUserAgent(httpRequest);
            removeProxyAuthorization(httpRequest);
            URI gatewayUri = buildSecureBrowseUri(tunnelConfiguration.getAgHost(), serverPort, httpRequest);
            logger.debugMasked(TAG, "[Tunneled] Preparing connection to: ", gatewayUri.toString());
            // The cast holds because buildSecureBrowseUri always produces an https URI.
            connection = (HttpsURLConnection) URL.openConnection(gatewayUri.toURL());
            // The client-certificate socket factory must be set before connecting so the gateway
            // TLS handshake uses it; a TunnelException while obtaining it is rethrown as an
            // IOException below.
            citrix.javax.net.ssl.HttpsURLConnection.setSSLSocketFactory(connection,
                    ClientCertSslSocketFactory.getInstance(context, tunnelConfiguration));
            // With redirects off, a 3xx reply is what this connection returns, rather than the
            // response from the redirect target.
            citrix.javax.net.ssl.HttpsURLConnection.setInstanceFollowRedirects(connection, false);
            applyHeaders(httpRequest, connection, tunnelConfiguration);
            logger.debugMasked(TAG, "[Tunneled] Using request method: ", httpRequest.getRequestLine().getMethod());
            citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(connection,
                    httpRequest.getRequestLine().getMethod());
            // Logged before the body and connect(), while request properties can still be read.
            logger.logGatewayRequest(connection, httpRequest, gatewayUri);
            // The body is written after logging, before connect, and after the method is set.
            if (hasRequestBody(httpRequest.getRequestLine().getMethod())) {
                writeRequestBody(httpRequest, connection);
            }
            // HttpURLConnection ignores connect() once the connection is already open, e.g. after
            // writeRequestBody opened the output stream, so requests with and without a body both
            // reach this point in the same state.
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
        } catch (URISyntaxException error) {
            // Both URI errors and tunnel errors are rethrown as IOException, so callers handle a
            // single failure type.
            logger.errorMasked(TAG, "[Tunneled] Failed to create URI!!", error.getMessage());
            throw new IOException(error);
        } catch (TunnelException ex) {
            logger.errorMasked(TAG, "[Tunneled] Failed to secure connection: ", ex.getMessage());
            throw new IOException(ex);
        }
        return connection;
    }

    @VisibleForTesting
    public static void writeRequestBody(
            HttpRequest2 httpRequest,
            HttpsURLConnection serverConnection) throws IOException {
        // Null or empty bodies are skipped, so a POST without content opens no output stream and
        // sets no fixed length here.
        if (httpRequest.getBody() != null && httpRequest.getBody().length > 0) {
            // Stream the body with a fixed length
            citrix.javax.net.ssl.HttpsURLConnection.setFixedLengthStreamingMode(serverConnection,
                    httpRequest.getBody().length);
            citrix.javax.net.ssl.HttpsURLConnection.setDoOutput(serverConnection, true);
            // Fixed-length mode sends the body without buffering it and sets Content-Length to the
            // array size. Opening the output stream connects, so both callers set the headers and
            // method before calling this.
            StreamPump.writeSync(citrix.javax.net.ssl.HttpsURLConnection.getOutputStream(serverConnection),
                    httpRequest.getBody(), "From Application");
        }
    }
    private static void applyHeaders(
            HttpRequest2 httpRequest,
            HttpsURLConnection serverConnection,
            TunnelConfiguration tunnelConfiguration) {
        // Every value of every header is copied, so a multi-valued header becomes repeated request
        // properties.
        if (httpRequest.getRequestHeaders() != null) {
            for (Map.Entry<String, List<String>> headerEntry : httpRequest.getRequestHeaders().getAll().entrySet()) {
                for (String headerValue : headerEntry.getValue()) {
                    citrix.javax.net.ssl.HttpsURLConnection.addRequestProperty(serverConnection,
                            headerEntry.getKey(), headerValue);
                }
            }
        }

        // The tunnel cookie is added next to any cookie header the application sent. Host and the
        // gateway header are set to the gateway host, replacing any value copied above.
        citrix.javax.net.ssl.HttpsURLConnection.addRequestProperty(serverConnection, "cookie",
                tunnelConfiguration.getCookie());
        citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(serverConnection, "host",
                tunnelConfiguration.getAgHost());
        citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(serverConnection, "x-citrix-gateway",
                tunnelConfiguration.getAgHost());
    }

    /**
     * Matching ignores case, e.g. "post" counts as having a body, while GET, HEAD and null do not.
     */
    public static boolean hasRequestBody(String method) {
        if (method == null) {
            return false;
        } else {
            return methodsWithBody.contains(method.toUpperCase());
        }
    }

    /**
     * Uses the same port precedence as buildGatewayUri but has no scheme default, so a request
     * with no port at either level gets an empty suffix.
     */
    private static String buildPortSuffix(HttpRequest2 httpRequest) {
        // Port suffix appended to the target host in the SecureBrowse path
        int port;
        if (httpRequest.getRequestLine().getPort() != -1) {
            port = httpRequest.getRequestLine().getPort();
        } else if (httpRequest.getRequestHeaders().getPort() != -1) {
            port = httpRequest.getRequestHeaders().getPort();
        } else {
            port = -1;
        }

        String portSuffix;
        // Secure requests drop the suffix for ports 80 and 443, and any other positive port is
        // kept, e.g. an insecure request on port 80 gives ":80" and a secure one on 8443 gives
        // ":8443".
        if (port > 0) {
            if (httpRequest.isSecure() && 80 == port) {
                portSuffix = "";
            } else if (httpRequest.isSecure() && 443 == port) {
                portSuffix = "";
            } else {
                portSuffix = ":" + port;
            }
        } else {
            portSuffix = "";
        }
        return portSuffix;
    }
    /**
     * Unlike the tunneled route, no socket factory or gateway headers are set, and the URI points
     * at the original destination with a scheme chosen by isSecure.
     */
    public static HttpsURLConnection openDirectConnection(HttpRequest2 httpRequest) throws IOException {
        try {
            normalizeUserAgent(httpRequest);
            removeProxyAuthorization(httpRequest);
            URI destinationUri = buildGatewayUri(httpRequest);
            logger.debugMasked(TAG,"[Direct] Preparing connection to: ", destinationUri.toString());
            HttpsURLConnection connection = (HttpsURLConnection) URL.openConnection(destinationUri.toURL());
            citrix.javax.net.ssl.HttpsURLConnection.setInstanceFollowRedirects(connection, false);
            // Headers are copied only when both the header object and its map are present.
            if (httpRequest.getRequestHeaders() != null && httpRequest.getRequestHeaders().getAll() != null) {
                for (Map.Entry<String, List<String>> headerEntry
                        : httpRequest.getRequestHeaders().getAll().entrySet()) {
                    for (String headerValue : headerEntry.getValue()) {
                        citrix.javax.net.ssl.HttpsURLConnection.addRequestProperty(connection,
                                headerEntry.getKey(), headerValue);
                    }
                }
            }
            logger.debugMasked(TAG,"[Direct] Using request method: ", httpRequest.getRequestLine().getMethod());
            citrix.javax.net.ssl.HttpsURLConnection.setRequestMethod(connection,
                    httpRequest.getRequestLine().getMethod());

            if (hasRequestBody(httpRequest.getRequestLine().getMethod())) {
                writeRequestBody(httpRequest, connection);
            }
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            logger.debugMasked(TAG,
                    "[Direct] Established connection to: ",
                    URL.toString(citrix.javax.net.ssl.HttpsURLConnection.getURL(connection)));
            return connection;
        } catch (URISyntaxException error) {
            logger.errorMasked(TAG,"[Direct] Failed to create URI!!", error.getMessage());
            throw new IOException(error);
        }
    }

    /**
     * Creates a socket connection to the target service defined in
     * the URI of the httpRequest.
     *
     * @param httpRequest
     * @return the socket connection to the server destination.
     * @throws IOException in case of an issue with the socket.
     */
    public static Socket openSocket(HttpRequest2 httpRequest) throws IOException {
        URI destinationUri;
        try {
            // In this route the URI is built before the header clean-up. Only its host and port
            // are used, so the path plays no part in the raw socket connection.
            destinationUri = buildGatewayUri(httpRequest);
        } catch (URISyntaxException e) {
            logger.errorMasked(TAG, "Could not create an URI to connect to: ", e.getMessage());
            throw new IOException(e);
        }

        normalizeUserAgent(httpRequest);
        removeProxyAuthorization(httpRequest);
        Socket mitmSocket = citrix.java.net.Socket.createObject();
        // Reads time out after 60 seconds, both buffers are 81920 bytes, and Nagle's algorithm is
        // turned off so small writes go out at once.
        citrix.java.net.Socket.setSoTimeout(mitmSocket, 60000);
        citrix.java.net.Socket.setReceiveBufferSize(mitmSocket, 81920);
        citrix.java.net.Socket.setSendBufferSize(mitmSocket, 81920);
        citrix.java.net.Socket.setTcpNoDelay(mitmSocket, true);

        final String host = destinationUri.getHost();
        final int port = destinationUri.getPort();
        // InetSocketAddress resolves the host name here; if the name cannot be resolved, connect
        // fails with an IOException.
        SocketAddress socketAddress = new InetSocketAddress(host, port);
        try {
            citrix.java.net.Socket.connect(mitmSocket, socketAddress);
        } catch (IOException e) {
            // The socket is closed before the exception is rethrown, so a failed connect does not
            // leave it open.
            ProxyHelper.closeSocket(mitmSocket);
            throw e;
        }

        return mitmSocket;
    }

    @VisibleForTesting
    public static void removeProxyAuthorization(HttpRequest2 httpRequest) {
        if (httpRequest != null && httpRequest.getRequestHeaders() != null) {
            // Proxy credentials belong to the hop between the application and this proxy, so they
            // are removed before the request is forwarded.
            httpRequest.getRequestHeaders().remove("Proxy-Authorization", true);
        }
    }

    /**
     * Removes the proxy's own user agent from the user-agent header of the request.
     *
     * @param httpRequest
     */
    @VisibleForTesting
    public static void normalizeUserAgent(HttpRequest2 httpRequest) {
        if (httpRequest != null && httpRequest.getRequestHeaders() != null) {
            // Example: with a stored proxy agent "Agent/1", a request value "Agent/1" removes the
            // header, and "Browser Agent/1" becomes "Browser " with its trailing space kept. With
            // no stored agent, the header is left unchanged.
            String requestUserAgent = httpRequest.getRequestHeaders().get("user-agent");
            if (requestUserAgent != null) {
                String useragent = ProxyServer.getUserAgent();
                if (useragent != null && !useragent.isEmpty()) {
                    if (useragent.equals(requestUserAgent)) {
                        // Same strings, remove one of the header to prevent duplication
                        httpRequest.getRequestHeaders().remove("user-agent",false);
                    } else if (requestUserAgent.contains(useragent)) {
                        // Remove the proxy's user agent string from the original request value
                        String newValue = requestUserAgent.replace(useragent, "");
                        httpRequest.getRequestHeaders().set("user-agent", newValue);
                    }
                }
            }
        }
    }
}
