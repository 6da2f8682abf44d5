/*
 * STAND-IN for the gateway's sign-on services, which can't be had here; it grows GatewayStandIn
 * (the same HTTPS server on 127.0.0.1) with them. Its users are given by the caller, as are the
 * number of concurrent-user licences the gateway holds and the sessions one user may have; set to
 * take a store's tokens (takeStoreTokens), it accepts a token that the store stand-in issued and
 * still holds valid, for its user (the store's protected resource answers 200 only to such a
 * token, naming the user), and the gateway's root then answers 401 with a CitrixAuth challenge
 * naming the store's token service:
 *   GET  /vpn/index.html        200; Set-Cookie pwcount=<passwords the logon form asks for>
 *                               (-1 when it asks for none); NSG_OAuthToken: true when it takes
 *                               the store's tokens
 *   GET  /cgi/login?probe       401 without WWW-Authenticate (a gateway of the NSG kind)
 *   GET  /cgi/login             200 (a logon page), with pwcount and NSG_OAuthToken as above
 *   POST /cgi/login             form login=&passwd= (and passwd1= when two are asked for) or
 *                               Authorization: Bearer <token>: when they match, 302 to
 *                               /cgi/setclient?andr with a new NSC_AAAC cookie; otherwise 302 to
 *                               /vpn/index.html with NSC_VPNERR set
 *   GET  /cgi/setclient?andr|cvpn with the NSC_AAAC cookie of a sign-on: 480 when every licence is
 *                               in use, 200 when the user already has the sessions allowed, else
 *                               302 and the session is open (the relay then accepts its cookie);
 *                               403 without a signed-on cookie
 *   GET  /cfg                   with the cookie of an open session: 200 with the VPN
 *                               configuration, "gateway=<the gateway's URL>"; else 403
 */
package com.pelvaro.standin.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GatewaySignOn {
    private final GatewayStandIn gateway;
    private final int licences;
    private final int sessionsPerUser;
    private final int passwordCount;
    private final Map<String, String[]> users = new HashMap<>();
    /** The store whose tokens sign on, or null. */
    private volatile String store;
    /** Session cookie values of sign-ons to their user, and of the open sessions among them. */
    private final Map<String, String> signedOn = new HashMap<>();
    private final Map<String, String> open = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param passwordCount the passwords the logon form asks for: 1 or 2, or -1 for none (tokens only)
     */
    public GatewaySignOn(GatewayStandIn gateway, int licences, int sessionsPerUser, int passwordCount) {
        this.gateway = gateway;
        this.licences = licences;
        this.sessionsPerUser = sessionsPerUser;
        this.passwordCount = passwordCount;
        gateway.route("/vpn/index.html", this::sessionPage);
        gateway.route("/cgi/login", this::login);
        gateway.route("/cgi/setclient", this::setClient);
        gateway.route("/cfg", this::config);
    }

    public synchronized void addUser(String name, String... passwords) {
        users.put(name, passwords);
    }

    /**
     * Takes the tokens of the store stand-in's store at storeUrl (https://../store/NAME); the
     * gateway's root names its token service, in a realm whose tenant is the store's name.
     */
    public void takeStoreTokens(String storeUrl) {
        store = storeUrl;
        gateway.challengeAtRoot("CitrixAuth realm=\"pelvaro.gateway." + storeUrl.substring(storeUrl.lastIndexOf('/') + 1)
                + ".service\", reqtokentemplate=\"\", reason=\"notoken\", locations=\"" + storeUrl
                + "/auth/requesttoken\", serviceroot-hint=\"" + gateway.getUrl() + "\"");
    }

    /**
     * Asks the store's protected resource with the token.
     *
     * @return the user of a token the store issued and still holds valid, else null
     */
    static String storeUser(String storeUrl, String token, String resource) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(storeUrl + "/resource/" + resource).openConnection(Proxy.NO_PROXY);
        connection.setRequestProperty("Authorization", "CitrixAuth " + token);
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream body = connection.getInputStream()) {
            for (String line : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("user=")) {
                    return line.substring("user=".length());
                }
            }
        }
        return null;
    }

    private void oauthHeader(Map<String, String> headers) {
        if (store != null) {
            headers.put("NSG_OAuthToken", "true");
        }
    }

    private void sessionPage(GatewayStandIn.Exchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        headers.put("Set-Cookie", "pwcount=" + (passwordCount == 1 ? 0 : passwordCount) + ";Path=/");
        headers.put("Content-Type", "text/html");
        oauthHeader(headers);
        exchange.respond(200, "OK", headers, "<html><body><form method=\"post\" action=\"/cgi/login\"></form></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private void login(GatewayStandIn.Exchange exchange) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        if (!"POST".equalsIgnoreCase(exchange.method)) {
            if (exchange.target.endsWith("?probe")) {
                exchange.respond(401, "Unauthorized", headers, new byte[0]);
            } else {
                headers.put("Set-Cookie", "pwcount=" + (passwordCount == 1 ? 0 : passwordCount) + ";Path=/");
                oauthHeader(headers);
                exchange.respond(200, "OK", headers, new byte[0]);
            }
            return;
        }
        String user = signOnUser(exchange);
        if (user == null) {
            headers.put("Location", "/vpn/index.html");
            headers.put("Set-Cookie", "NSC_VPNERR=4001;Path=/");
        } else {
            headers.put("Location", "/cgi/setclient?andr");
            headers.put("Set-Cookie", GatewayStandIn.SESSION_COOKIE_NAME + "=" + signOn(user) + ";Path=/;Secure");
        }
        exchange.respond(302, "Found", headers, new byte[0]);
    }

    /**
     * Signs the user on, as a login does; also what a trusted party (the enrolment service's
     * single sign-on) does for the user.
     *
     * @return the value of the sign-on's session cookie
     */
    public synchronized String signOn(String user) {
        byte[] value = new byte[16];
        random.nextBytes(value);
        StringBuilder cookie = new StringBuilder();
        for (byte b : value) {
            cookie.append(String.format("%02x", b));
        }
        signedOn.put(cookie.toString(), user);
        return cookie.toString();
    }

    /** The user the request's token or credentials sign on, or null. */
    private String signOnUser(GatewayStandIn.Exchange exchange) throws IOException {
        String authorization = exchange.header("authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String storeUrl = store;
            return storeUrl == null ? null : storeUser(storeUrl, authorization.substring("Bearer ".length()).trim(), "gateway");
        }
        if (passwordCount == -1) {
            return null;
        }
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.body, StandardCharsets.UTF_8).split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                form.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
            }
        }
        String[] passwords;
        synchronized (this) {
            passwords = users.get(form.get("login"));
        }
        if (passwords == null || !passwords[0].equals(form.get("passwd"))) {
            return null;
        }
        if (passwordCount == 2 && (passwords.length < 2 || !passwords[1].equals(form.get("passwd1")))) {
            return null;
        }
        return form.get("login");
    }

    private String sessionValue(GatewayStandIn.Exchange exchange) {
        String cookies = exchange.header("cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(GatewayStandIn.SESSION_COOKIE_NAME)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private void setClient(GatewayStandIn.Exchange exchange) throws IOException {
        String session = sessionValue(exchange);
        int code;
        synchronized (this) {
            String user = session == null ? null : signedOn.get(session);
            if (user == null) {
                code = 403;
            } else if (open.containsKey(session)) {
                code = 302;
            } else if (open.size() >= licences) {
                code = 480;
            } else if (java.util.Collections.frequency(open.values(), user) >= sessionsPerUser) {
                code = 200;
            } else {
                open.put(session, user);
                gateway.startSession(session);
                code = 302;
            }
        }
        Map<String, String> headers = new TreeMap<>();
        if (code == 302) {
            headers.put("Location", "/vpns/portal.html");
        }
        exchange.respond(code, code == 480 ? "Licence Limit Reached" : code == 403 ? "Forbidden" : code == 200 ? "OK" : "Found",
                headers, new byte[0]);
    }

    private void config(GatewayStandIn.Exchange exchange) throws IOException {
        String session = sessionValue(exchange);
        boolean isOpen;
        synchronized (this) {
            isOpen = session != null && open.containsKey(session);
        }
        Map<String, String> headers = new TreeMap<>();
        if (!isOpen) {
            exchange.respond(403, "Forbidden", headers, new byte[0]);
            return;
        }
        headers.put("Content-Type", "text/plain");
        exchange.respond(200, "OK", headers, ("gateway=" + gateway.getUrl() + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
