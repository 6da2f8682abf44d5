/*
 * Forwards createServerSocket with thiz as the factory. Port zero picks a free port, a backlog of
 * zero or less takes the default, and a null ifAddress binds all local addresses.
 */
package citrix.javax.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link javax.net.ssl.SSLServerSocketFactory}; thiz must be one.
 */
public class SSLServerSocketFactory {

    @InterceptMethod
    public static ServerSocket createServerSocket(Object thiz, int port, int backlog, InetAddress ifAddress) throws IOException {
        return ((javax.net.ssl.SSLServerSocketFactory) thiz).createServerSocket(port, backlog, ifAddress);
    }
}
