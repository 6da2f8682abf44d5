package com.pelvaro.sdk.appcore.session;

import com.pelvaro.sdk.appcore.model.VpnConfig;

import java.net.HttpCookie;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The state of one sign-on to the gateway, carried through the auth handlers' steps: the cookies
 * the gateway set, its OAuth token header, the challenge and redirect of an NGS gateway, the VPN
 * configuration, and whether the gateway already holds a session.
 */
@Getter
@Setter
public class AuthSession {

    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private String token;
    private String authHeader;
    private URL redirectUrl;
    private VpnConfig vpnConfig;
    private boolean loggedIn;

    /**
     * Keeps each cookie of the Set-Cookie headers that has not expired; an expired one is dropped.
     */
    public void storeCookies(List<String> setCookieHeaders) {
        if (setCookieHeaders == null) {
            return;
        }
        for (String header : setCookieHeaders) {
            for (HttpCookie cookie : HttpCookie.parse(header)) {
                if (cookie.hasExpired()) {
                    cookies.remove(cookie.getName());
                } else {
                    cookies.put(cookie.getName(), cookie.getValue());
                }
            }
        }
    }

    /**
     * @return the cookie's value (the name in any case), or null
     */
    public String getCookie(String name) {
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (cookie.getKey().equalsIgnoreCase(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * @return the cookies in the form of a Cookie header
     */
    public String getCookies() {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }

    /**
     * The number of passwords the gateway's logon form asks for, from its pwcount cookie: 0 (the
     * default), 2, or -1 when it asks for none.
     */
    public int getAuthMethod() {
        String count = getCookie("pwcount");
        count = count == null ? "" : count.trim();
        return count.equals("2") ? 2 : count.equals("-1") ? -1 : 0;
    }

    /**
     * @return true when the gateway announced OAuth with an NSG_OAuthToken header of "true"
     */
    public boolean usesBearerToken() {
        return token != null && token.trim().equalsIgnoreCase("true");
    }

    /**
     * Forgets what an earlier attempt learned; the cookies stay.
     */
    public void reset() {
        token = null;
        authHeader = null;
        redirectUrl = null;
        vpnConfig = null;
        loggedIn = false;
    }
}
