package com.pelvaro.mvpn.helper;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The running local proxy: where it listens and the id its clients must present (in their
 * User-Agent or as Basic proxy credentials).
 */
public class MvpnProxy {
    public static final String HOST = "127.0.0.1";

    private final int port;
    private final String proxyId;

    public MvpnProxy(int port, String proxyId) {
        this.port = port;
        this.proxyId = proxyId;
    }

    public int getPort() {
        return port;
    }

    public String getProxyId() {
        return proxyId;
    }

    public Proxy toProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(HOST, port));
    }
}
