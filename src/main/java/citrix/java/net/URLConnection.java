/*
 * Maps instance calls on java.net.URLConnection onto static methods whose first parameter, thiz,
 * is the connection, so a caller can set request properties and flags, connect, write, read and
 * inspect headers. Nothing is cached here: each call casts thiz again and acts on the live
 * connection. The connection's own ordering rule therefore still applies, so setDoOutput and the
 * request property setters must run before connect or before any stream is opened, or the
 * connection throws IllegalStateException.
 */
package citrix.java.net;

import citrix.InterceptMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Static counterparts of {@link java.net.URLConnection}; thiz must be one. Each call is passed on
 * to it. The HTTP counterparts extend this class.
 */
public class URLConnection {

    /**
     * Adds value next to any values already held for key, whereas setRequestProperty below
     * replaces them.
     */
    @InterceptMethod
    public static void addRequestProperty(Object thiz, String key, String value) {
        ((java.net.URLConnection) thiz).addRequestProperty(key, value);
    }

    @InterceptMethod
    public static void connect(Object thiz) throws IOException {
        ((java.net.URLConnection) thiz).connect();
    }

    @InterceptMethod
    public static String getContentEncoding(Object thiz) {
        return ((java.net.URLConnection) thiz).getContentEncoding();
    }

    /**
     * Returns null when the response carries no header field with that name.
     */
    @InterceptMethod
    public static String getHeaderField(Object thiz, String name) {
        return ((java.net.URLConnection) thiz).getHeaderField(name);
    }

    /**
     * The platform returns this map, and the one from getRequestProperties, as unmodifiable, so
     * callers must copy it before changing it.
     */
    @InterceptMethod
    public static Map<String, List<String>> getHeaderFields(Object thiz) {
        return ((java.net.URLConnection) thiz).getHeaderFields();
    }

    /**
     * Connects implicitly if connect was not called first.
     */
    @InterceptMethod
    public static InputStream getInputStream(Object thiz) throws IOException {
        return ((java.net.URLConnection) thiz).getInputStream();
    }

    @InterceptMethod
    public static OutputStream getOutputStream(Object thiz) throws IOException {
        return ((java.net.URLConnection) thiz).getOutputStream();
    }

    @InterceptMethod
    public static Map<String, List<String>> getRequestProperties(Object thiz) {
        return ((java.net.URLConnection) thiz).getRequestProperties();
    }

    @InterceptMethod
    public static String getRequestProperty(Object thiz, String key) {
        return ((java.net.URLConnection) thiz).getRequestProperty(key);
    }

    @InterceptMethod
    public static java.net.URL getURL(Object thiz) {
        return ((java.net.URLConnection) thiz).getURL();
    }

    /**
     * Input defaults to true and output to false, so setDoOutput(true) is needed before
     * getOutputStream.
     */
    @InterceptMethod
    public static void setDoInput(Object thiz, boolean doinput) {
        ((java.net.URLConnection) thiz).setDoInput(doinput);
    }

    @InterceptMethod
    public static void setDoOutput(Object thiz, boolean dooutput) {
        ((java.net.URLConnection) thiz).setDoOutput(dooutput);
    }

    /**
     * timeout is in milliseconds: zero waits without limit, and a negative value throws
     * IllegalArgumentException.
     */
    @InterceptMethod
    public static void setReadTimeout(Object thiz, int timeout) {
        ((java.net.URLConnection) thiz).setReadTimeout(timeout);
    }

    @InterceptMethod
    public static void setRequestProperty(Object thiz, String key, String value) {
        ((java.net.URLConnection) thiz).setRequestProperty(key, value);
    }
}
