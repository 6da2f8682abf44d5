package com.pelvaro.mvpn.a;

import java.io.IOException;
import java.net.Socket;

/**
 * The application's socket held by the older proxy for one connection, so that the code that
 * ends the exchange can close it.
 */
public class WrappedSocket {
    private final Socket socket;

    public WrappedSocket(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    public void close() throws IOException {
        citrix.java.net.Socket.close(socket);
    }
}
