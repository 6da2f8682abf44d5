package citrix.javax.net.ssl;

import citrix.InterceptMethod;
import citrix.java.net.HttpURLConnection;

/**
 * Static counterparts of {@link javax.net.ssl.HttpsURLConnection}; thiz must be one. The HTTP and
 * connection members come from {@link HttpURLConnection}.
 */
public class HttpsURLConnection extends HttpURLConnection {

    @InterceptMethod
    public static void setSSLSocketFactory(Object thiz, javax.net.ssl.SSLSocketFactory sf) {
        ((javax.net.ssl.HttpsURLConnection) thiz).setSSLSocketFactory(sf);
    }
}
