package citrix.javax.net.ssl;

import citrix.InterceptMethod;
import citrix.java.net.Socket;

/**
 * Static counterparts of {@link javax.net.ssl.SSLSocket}; thiz must be one. The socket members,
 * with their reporting to the network aspect, come from {@link Socket}.
 */
public class SSLSocket extends Socket {

    @InterceptMethod
    public static void setUseClientMode(Object thiz, boolean mode) {
        ((javax.net.ssl.SSLSocket) thiz).setUseClientMode(mode);
    }
}
