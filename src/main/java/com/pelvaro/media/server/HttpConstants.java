/*
 * Shared constants for the media server's HTTP handling: method names, default ports, the loopback
 * address, header names, HttpClient parameter names and bundle and URL keys. Every member is
 * static; a few are not final and can be reassigned at run time.
 */
package com.pelvaro.media.server;

public class HttpConstants {
    public static final String HTTP_GET = "GET";
    public static final String HTTP_PORT_STRING = "80";
    public static final int HTTP_PORT = 80;
    public static final String LOOPBACK = "127.0.0.1";
    public static final String HTTPS_PORT_STRING = "443";
    public static final int HTTPS_PORT = 443;
    public static final String MEDIA_SERVER = "Citrix Media Server";
    public static final String DATE = "Date";
    /**
     * Same value as TRANLATED_URL; getUrlFromBundle reads the bundle through TRANLATED_URL.
     */
    public static final String KEY_TRANSLATED_URL = "translatedurl";
    public static final String KEY_ROUTE_LIST = "RouteList";
    public static final String KEY_SUFFIX_LIST = "SuffixList";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String RTSP = "rtsp";
    public static final String HTTP_HEAD = "Head";
    public static final String HTTP_CONN_KEEPALIVE = "keepalive";
    public static final String HTTP_CONN_SERVERSOCKET = "serverSocket";
    public static final String ACCEPT_RANGES = "Accept-Ranges";

    public static final String ACCEPT_RANGES_BYTES = "bytes";

    public static final String CONTENT_RANGE = "Content-Range";

    public static final String CONTENT_DURATION = "Content-Duration";

    public static final String LAST_MODIFIED = "Last-Modified";

    /**
     * REDIRECTS and HANDLE_REDIRECTS hold the same parameter name, so either sets the same
     * redirect option.
     */
    public static final String REDIRECTS = "http.protocol.handle-redirects";
    public static final String HANDLE_REDIRECTS = "http.protocol.handle-redirects";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * LOCATION, SB_PREFIX and SB_PREFIX_URL are not final and can be reassigned.
     */
    public static String LOCATION = "Location";

    //SB prefix for the secure browse url
    public static String SB_PREFIX = "SecureBrowse";
    /**
     * Computed once at class initialisation, so later changes to SB_PREFIX do not reach it; with
     * the default it is "/SecureBrowse/".
     */
    public static String SB_PREFIX_URL = "/"+SB_PREFIX + "/";
    public static final String TRANLATED_URL = "translatedurl";

    public static final String SCHEME_AUTHORITY_SEPARATER = "://";

    // get session param
    public static final String TICKET = "&ticket=";

}
