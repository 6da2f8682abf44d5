package com.pelvaro.mvpn.connection;

/**
 * The gateway the older proxy stack tunnels through (server, host, port, scheme) and the session
 * cookie and user agent it presents. One current set per process.
 */
public class ConnectionParams {
    private static ConnectionParams current;

    private final String server;
    private final String gatewayHost;
    private final int port;
    private final String scheme;
    private final String cookie;
    private final String userAgent;

    private ConnectionParams(String server, String gatewayHost, int port, String scheme, String cookie, String userAgent) {
        this.server = server;
        this.gatewayHost = gatewayHost;
        this.port = port;
        this.scheme = scheme;
        this.cookie = cookie;
        this.userAgent = userAgent;
    }

    /**
     * Makes these the current parameters. The cookie is accepted (true) when there is one; with
     * none the session must be signed on again before the tunnel can carry traffic.
     */
    public static synchronized boolean update(String server, String host, int port, String scheme, String cookie,
                                              String userAgent) {
        current = new ConnectionParams(server, host, port, scheme, cookie, userAgent);
        return !current.isCookieOutdated();
    }

    public static synchronized ConnectionParams getCurrent() {
        return current;
    }

    /** Forgets the parameters, as when the gateway session expired. */
    public static synchronized void reset() {
        current = null;
    }

    /** True when there is no cookie to present. */
    public boolean isCookieOutdated() {
        return cookie == null || cookie.isEmpty();
    }

    public String getServer() {
        return server;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    public String getCookie() {
        return cookie;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
