/*
 * Maps instance calls on java.net.URL onto static methods whose first parameter, thiz, carries the
 * receiver, and maps the one-argument constructor onto createObject. Each method casts thiz and
 * returns the URL's own result, so return values, nulls and checked exceptions reach the caller
 * unchanged.
 */
package citrix.java.net;

import citrix.InterceptMethod;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

/**
 * Static counterparts of {@link java.net.URL}; thiz must be a URL. Each call is passed on to it.
 */
public class URL {

    /**
     * Parses spec exactly as the constructor does, so a spec without a known protocol throws
     * MalformedURLException.
     */
    @InterceptMethod
    public static java.net.URL createObject(String spec) throws MalformedURLException {
        return new java.net.URL(spec);
    }

    /**
     * A null thiz fails here with NullPointerException and a non-URL thiz with ClassCastException,
     * as in every method below.
     */
    @InterceptMethod
    public static String getAuthority(Object thiz) {
        return ((java.net.URL) thiz).getAuthority();
    }

    @InterceptMethod
    public static String getHost(Object thiz) {
        return ((java.net.URL) thiz).getHost();
    }

    @InterceptMethod
    public static String getPath(Object thiz) {
        return ((java.net.URL) thiz).getPath();
    }

    @InterceptMethod
    public static String getProtocol(Object thiz) {
        return ((java.net.URL) thiz).getProtocol();
    }

    @InterceptMethod
    public static String getQuery(Object thiz) {
        return ((java.net.URL) thiz).getQuery();
    }

    @InterceptMethod
    public static String getRef(Object thiz) {
        return ((java.net.URL) thiz).getRef();
    }

    @InterceptMethod
    public static URLConnection openConnection(Object thiz) throws IOException {
        return ((java.net.URL) thiz).openConnection();
    }

    @InterceptMethod
    public static String toString(Object thiz) {
        return ((java.net.URL) thiz).toString();
    }

    /**
     * Throws URISyntaxException when the URL text is not a valid URI, for example one holding an
     * unescaped space.
     */
    @InterceptMethod
    public static URI toURI(Object thiz) throws URISyntaxException {
        return ((java.net.URL) thiz).toURI();
    }
}
