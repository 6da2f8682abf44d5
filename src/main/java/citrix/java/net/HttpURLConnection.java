/*
 * Adds the HTTP-specific calls on top of the generic connection statics. Each casts thiz to the
 * platform HTTP connection and forwards the call. Calls that read the server's reply, such as
 * getResponseCode and getResponseMessage, can throw IOException, which propagates unchanged.
 */
package citrix.java.net;

import citrix.InterceptMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * Static counterparts of {@link java.net.HttpURLConnection}; thiz must be one. The connection
 * members come from {@link URLConnection}.
 */
public class HttpURLConnection extends URLConnection {

    @InterceptMethod
    public static void disconnect(Object thiz) {
        ((java.net.HttpURLConnection) thiz).disconnect();
    }

    @InterceptMethod
    public static InputStream getErrorStream(Object thiz) {
        return ((java.net.HttpURLConnection) thiz).getErrorStream();
    }

    @InterceptMethod
    public static String getRequestMethod(Object thiz) {
        return ((java.net.HttpURLConnection) thiz).getRequestMethod();
    }

    @InterceptMethod
    public static int getResponseCode(Object thiz) throws IOException {
        return ((java.net.HttpURLConnection) thiz).getResponseCode();
    }

    @InterceptMethod
    public static String getResponseMessage(Object thiz) throws IOException {
        return ((java.net.HttpURLConnection) thiz).getResponseMessage();
    }

    /**
     * contentLength is an int, so a body longer than Integer.MAX_VALUE bytes cannot be declared
     * through this overload.
     */
    @InterceptMethod
    public static void setFixedLengthStreamingMode(Object thiz, int contentLength) {
        ((java.net.HttpURLConnection) thiz).setFixedLengthStreamingMode(contentLength);
    }

    @InterceptMethod
    public static void setInstanceFollowRedirects(Object thiz, boolean followRedirects) {
        ((java.net.HttpURLConnection) thiz).setInstanceFollowRedirects(followRedirects);
    }

    /**
     * The platform throws ProtocolException when it rejects the method, for example one it does
     * not support, and it reaches the caller unchanged.
     */
    @InterceptMethod
    public static void setRequestMethod(Object thiz, String method) throws ProtocolException {
        ((java.net.HttpURLConnection) thiz).setRequestMethod(method);
    }
}
