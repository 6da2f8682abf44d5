package com.pelvaro.mvpn.request;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One proxied exchange: the request read from the application (line, headers, body) and the
 * gateway's response status and headers, with the log buffers of both directions.
 */
public class HttpRequest2 {
    private boolean https;
    private boolean certImported;
    private RequestLine requestLine;
    private final Headers requestHeaders = new Headers();
    private final Headers responseHeaders = new Headers();
    private ResponseStatus responseStatus;
    private byte[] body;
    private final StringBuilder requestLog = new StringBuilder();
    private final StringBuilder responseLog = new StringBuilder();

    public boolean isSecure() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public boolean isCertImported() {
        return certImported;
    }

    public void setCertImported(boolean certImported) {
        this.certImported = certImported;
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    public void setRequestLine(RequestLine requestLine) {
        this.requestLine = requestLine;
    }

    /** The request headers; getHeaders and getRequestHeaders are the same object. */
    public Headers getHeaders() {
        return requestHeaders;
    }

    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void appendRequestLog(String content) {
        requestLog.append(content);
    }

    public String getRequestLog() {
        return requestLog.toString();
    }

    public void appendResponseLog(String content) {
        responseLog.append(content);
    }

    public String getResponseLog() {
        return responseLog.toString();
    }

    /**
     * The first line of a request in one of its three forms: absolute ("GET http://host:8080/p?q
     * HTTP/1.1", sent to a proxy), authority ("CONNECT host:443 HTTP/1.1") or origin ("GET /p
     * HTTP/1.1", sent inside a tunnel, where host is null). A missing port is -1. Path, query and
     * fragment are decoded.
     */
    public static class RequestLine {
        private final String rawLine;
        private final String method;
        private final String version;
        private String host;
        private int port = -1;
        private String userInfo;
        private String path;
        private String query;
        private String fragment;

        public RequestLine(String rawLine) throws URISyntaxException {
            this.rawLine = rawLine;
            String[] parts = rawLine.trim().split("\\s+");
            if (parts.length != 3) {
                throw new URISyntaxException(rawLine, "Request line needs a method, a target and a version");
            }
            method = parts[0];
            version = parts[2];
            String target = parts[1];
            if ("CONNECT".equalsIgnoreCase(method)) {
                URI authority = new URI("tunnel://" + target);
                host = authority.getHost();
                port = authority.getPort();
                if (host == null || port == -1) {
                    throw new URISyntaxException(target, "CONNECT needs host:port");
                }
            } else {
                URI uri = new URI(target);
                host = uri.getHost();
                port = uri.getPort();
                userInfo = uri.getUserInfo();
                path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
                query = uri.getQuery();
                fragment = uri.getFragment();
            }
        }

        public String getRawLine() {
            return rawLine;
        }

        public String getMethod() {
            return method;
        }

        public String getVersion() {
            return version;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUserInfo() {
            return userInfo;
        }

        public String getPath() {
            return path;
        }

        public String getQuery() {
            return query;
        }

        public String getFragment() {
            return fragment;
        }
    }

    /** A status line such as "HTTP/1.1 200 OK". */
    public static class ResponseStatus {
        private final String statusLine;

        public ResponseStatus(String statusLine) {
            this.statusLine = statusLine;
        }

        public String getStatusLine() {
            return statusLine;
        }
    }

    /**
     * Header fields in arrival order. Names keep their case and are matched without it; a name
     * may repeat.
     */
    public static class Headers {
        private final List<String[]> fields = new ArrayList<>();

        public void add(String name, String value) {
            fields.add(new String[]{name, value});
        }

        /** The first value of the header, or null. */
        public String get(String name) {
            for (String[] field : fields) {
                if (field[0].equalsIgnoreCase(name)) {
                    return field[1];
                }
            }
            return null;
        }

        public String getHeader(String name) {
            return get(name);
        }

        /** Replaces every value of the header with one value. */
        public void set(String name, String value) {
            remove(name, true);
            add(name, value);
        }

        /** Removes every field of that name when all is true, else only the first. */
        public void remove(String name, boolean all) {
            Iterator<String[]> iterator = fields.iterator();
            while (iterator.hasNext()) {
                if (iterator.next()[0].equalsIgnoreCase(name)) {
                    iterator.remove();
                    if (!all) {
                        return;
                    }
                }
            }
        }

        public Map<String, List<String>> getAll() {
            Map<String, List<String>> all = new LinkedHashMap<>();
            for (String[] field : fields) {
                List<String> values = all.get(field[0]);
                if (values == null) {
                    values = new ArrayList<>();
                    all.put(field[0], values);
                }
                values.add(field[1]);
            }
            return all;
        }

        public String getHostHeader() {
            return get("Host");
        }

        /** The host of the Host header, with its port when withPort is true. */
        public String getHost(boolean withPort) {
            String hostHeader = getHostHeader();
            if (hostHeader == null || withPort) {
                return hostHeader;
            }
            int colon = hostHeader.lastIndexOf(':');
            return colon > hostHeader.lastIndexOf(']') ? hostHeader.substring(0, colon) : hostHeader;
        }

        /** The port of the Host header, or -1. */
        public int getPort() {
            String hostHeader = getHostHeader();
            String host = getHost(false);
            if (hostHeader == null || hostHeader.length() == host.length()) {
                return -1;
            }
            try {
                return Integer.parseInt(hostHeader.substring(host.length() + 1).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * "Name: value\r\n" per field; terminate adds the blank line that ends a header block,
         * mask hides the values.
         */
        public String format(boolean terminate, boolean mask) {
            StringBuilder builder = new StringBuilder();
            for (String[] field : fields) {
                builder.append(field[0]).append(": ").append(mask ? "*****" : field[1]).append("\r\n");
            }
            if (terminate) {
                builder.append("\r\n");
            }
            return builder.toString();
        }
    }
}
