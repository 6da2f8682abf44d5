package com.pelvaro.browser.bookmark;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An address as typed or handed to the browser, split into scheme, user info, host, port and path.
 * A missing scheme becomes http and a missing path "/". The state is 0 when the text can't be
 * parsed as an address (for example a host with spaces), 1 otherwise.
 */
public class WebAddress {
    public static final int STATE_INVALID = 0;
    public static final int STATE_VALID = 1;

    // scheme://userinfo@host:port/path?query#fragment, every part but the host optional
    private static final Pattern ADDRESS = Pattern.compile(
            "^(?:([a-zA-Z][a-zA-Z0-9+.\\-]*)://)?"
            + "(?:([^/?#@\\s]*)@)?"
            + "(\\[[0-9a-fA-F:.]+\\]|[^/?#:\\[\\]]*)"
            + "(?::([0-9]*))?"
            + "([/?#].*)?$", Pattern.DOTALL);
    private static final Pattern HOST = Pattern.compile("^(\\[[0-9a-fA-F:.]+\\]|[\\p{L}\\p{N}\\-_.~%]*)$");

    private String mScheme = "";
    private String mAuthInfo = "";
    private String mHost = "";
    private String mPort = "";
    private String mPath = "/";
    private int mState = STATE_INVALID;

    public WebAddress(String address) {
        if (address == null) {
            return;
        }
        Matcher matcher = ADDRESS.matcher(address.trim());
        if (!matcher.matches()) {
            return;
        }
        String host = matcher.group(3);
        if (!HOST.matcher(host).matches()) {
            return;
        }
        mScheme = matcher.group(1) == null ? "http" : matcher.group(1).toLowerCase(Locale.ROOT);
        mAuthInfo = matcher.group(2) == null ? "" : matcher.group(2);
        mHost = host.toLowerCase(Locale.ROOT);
        mPort = matcher.group(4) == null ? "" : matcher.group(4);
        setPath(matcher.group(5));
        mState = STATE_VALID;
    }

    /**
     * The address in its full form (scheme and path added) for comparing with URL rules; text that
     * is no address comes back unchanged.
     */
    public static String sanitizeUrl(String url) {
        WebAddress webAddress = new WebAddress(url);
        if (webAddress.getState() == STATE_INVALID || webAddress.getHost().length() == 0) {
            return url;
        }
        return webAddress.toString();
    }

    public int getState() {
        return mState;
    }

    public String getHost() {
        return mHost;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        if (path == null || path.length() == 0) {
            mPath = "/";
        } else if (path.charAt(0) != '/') {
            mPath = "/" + path;
        } else {
            mPath = path;
        }
    }

    @Override
    public String toString() {
        StringBuilder address = new StringBuilder(mScheme).append("://");
        if (mAuthInfo.length() > 0) {
            address.append(mAuthInfo).append('@');
        }
        address.append(mHost);
        if (mPort.length() > 0) {
            address.append(':').append(mPort);
        }
        return address.append(mPath).toString();
    }
}
