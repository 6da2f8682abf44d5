/*
 * Stand-in for the servers the token library (authmanagerlite) and the store helper (workspace/helper) talk to:
 * a store with its token service (CitrixAuth WWW-Authenticate challenge, requesttoken / destroytoken XML,
 * ExplicitForms sign-in page flow) and a protected resource that names the user of a valid service token, an OIDC
 * provider (discovery JSON, authorize sign-in page, token, refresh and revocation endpoints) and the store helper's
 * requests (instance-id header, account records XML, discovery XML).
 * HTTPS on 127.0.0.1 with a self-signed certificate made by keytool at start. Everything is answered from the request
 * and the tokens this server issued; nothing is canned.
 *
 * Start: java -cp target/classes com.pelvaro.standin.store.StoreStandInServer [port]
 * OIDC discovery: https://127.0.0.1:port/.well-known/openid-configuration (also under /oidc/).
 * Stores: https://127.0.0.1:port/store/NAME/ (sends X-StoreFront-InstanceId), https://127.0.0.1:port/plain/NAME/ (no
 * header). Sign-in: user "user1", password "password1" (change with -Dstandin.user / -Dstandin.password).
 */
package com.pelvaro.standin.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreStandInServer {

    public static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static final String TOKEN_RESPONSE_TYPE = "application/vnd.citrix.requesttokenresponse+xml";

    private final HttpsServer server;
    private final File keyStoreFile;
    private final String user = System.getProperty("standin.user", "user1");
    private final String password = System.getProperty("standin.password", "password1");
    private final SecureRandom random = new SecureRandom();

    /** Lifetime of the tokens issued from now on, in seconds; 0 issues tokens that have already expired. */
    private volatile long tokenLifetimeSeconds = 3600;

    private final Map<String, Long> primaryTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> serviceTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> signInSessions = new ConcurrentHashMap<>();
    private final Map<String, String> oneTimeTokens = new ConcurrentHashMap<>();

    public StoreStandInServer(int port) throws Exception {
        keyStoreFile = makeKeyStore();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        StoreStandInServer s = new StoreStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        s.start();
        System.out.println("store stand-in on " + s.baseUrl() + " (trust store " + s.getKeyStoreFile() + ", password standin)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** PKCS12 file with the server's certificate (password "standin"), for clients to trust. */
    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    private static File makeKeyStore() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "store-standin-127.0.0.1.p12");
        if (file.isFile()) return file;
        File tmp = File.createTempFile("store-standin", ".p12");
        tmp.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-alias", "standin", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", tmp.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0 || !tmp.renameTo(file) && !file.isFile()) throw new IOException("keytool failed");
        return file;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/");
            // parts: "", kind, name, rest...
            if (path.equals("/.well-known/openid-configuration")) {
                // The MAM SDK looks for the discovery document at the store's origin.
                oidc(ex, ".well-known");
            } else if (parts.length >= 3 && parts[1].equals("oidc")) {
                oidc(ex, parts[2]);
            } else if (parts.length >= 3 && (parts[1].equals("store") || parts[1].equals("plain"))) {
                store(ex, parts[1].equals("store"), parts[2], path.substring(("/" + parts[1] + "/" + parts[2]).length()));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void store(HttpExchange ex, boolean withHeader, String name, String rest) throws IOException {
        String base = baseUrl() + "/store/" + name;
        if (withHeader) {
            ex.getResponseHeaders().set("X-StoreFront-InstanceId", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
        }
        switch (rest) {
            case "/accounts":
                send(ex, 200, "application/xml", accountRecords(name, base));
                return;
            case "/discovery":
                send(ex, 200, "application/xml", discoveryDocument(name, base));
                return;
            case "/auth/requesttoken":
                serviceTokenEndpoint(ex, name, base);
                return;
            case "/auth/primary/requesttoken":
                primaryTokenEndpoint(ex, base);
                return;
            case "/auth/primary":
                primaryByBearer(ex);
                return;
            case "/auth/primary/explicitforms":
                explicitForms(ex, base);
                return;
            case "/auth/primary/signin":
                signInPage(ex, query(ex.getRequestURI().getRawQuery()).get("_ri"), "/store/" + name + "/auth/primary/signin");
                return;
            case "/auth/primary/postback":
                postBack(ex);
                return;
            case "/auth/destroytoken":
                destroyToken(ex);
                return;
            default:
                if (rest.startsWith("/resource")) {
                    resource(ex, name, base, rest);
                } else {
                    send(ex, 200, "text/html", "<html><body>store " + name + "</body></html>");
                }
        }
    }

    // ---------------------------------------------------------------- store helper documents

    private String accountRecords(String name, String base) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<accounts>\n  <account>\n    <name>Store</name>\n"
                + "    <metadata>\n      <Service type=\"Store\">\n        <SRID>" + UUID.nameUUIDFromBytes(("srid" + name).getBytes(StandardCharsets.UTF_8)) + "</SRID>\n"
                + "        <Name>" + name + "</Name>\n        <Address>" + base + "/discovery</Address>\n"
                + "        <property name=\"storeGuid\" value=\"" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)) + "\"/>\n"
                + "        <property name=\"customerId\" value=\"" + name + "-customer\"/>\n"
                + "      </Service>\n    </metadata>\n  </account>\n</accounts>\n";
    }

    private String discoveryDocument(String name, String base) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<discovery>\n  <End-point>" + base + "/endpoints</End-point>\n"
                + "  <AuthEnd-point>" + base + "/auth/requesttoken</AuthEnd-point>\n"
                + "  <Service type=\"Auth\">\n    <SRID>" + name + "-auth</SRID>\n    <Name>Authentication</Name>\n"
                + "    <Address>" + base + "/auth/primary</Address>\n  </Service>\n</discovery>\n";
    }

    // ---------------------------------------------------------------- token service

    private String serviceRealm(String name) {
        return "pelvaro.store." + name + ".service";
    }

    private String primaryRealm(String name) {
        return "pelvaro.auth." + name + ".primary";
    }

    private String challenge(String realm, String reason, String locations, String serviceRootHint) {
        return "CitrixAuth realm=\"" + realm + "\", reqtokentemplate=\"\", reason=\"" + reason + "\", locations=\""
                + locations + "\", serviceroot-hint=\"" + serviceRootHint + "\"";
    }

    /**
     * A protected resource: answers 200 to a valid service token, naming its user ("user=" line; every token is the
     * one user's), else a challenge naming the token service.
     */
    private void resource(HttpExchange ex, String name, String base, String rest) throws IOException {
        String token = authToken(ex, "CitrixAuth");
        if (token != null && isValid(serviceTokens, token)) {
            send(ex, 200, "text/plain", "resource " + rest + " for " + name + "\nuser=" + user + "\n");
            return;
        }
        String reason = token == null ? "notoken" : serviceTokens.containsKey(token) ? "expired" : "invalidtoken";
        ex.getResponseHeaders().set("WWW-Authenticate", challenge(serviceRealm(name), reason, base + "/auth/requesttoken", base + rest));
        send(ex, 401, "text/plain", "");
    }

    /** Service tokens are issued against a valid primary token; without one the client is sent to the primary realm. */
    private void serviceTokenEndpoint(HttpExchange ex, String name, String base) throws IOException {
        String body = body(ex);
        String primary = authToken(ex, "CitrixAuth");
        if (primary != null && isValid(primaryTokens, primary)) {
            sendToken(ex, serviceTokens, xmlValue(body, "for-service"));
            return;
        }
        String reason = primary == null ? "notoken" : primaryTokens.containsKey(primary) ? "expired" : "invalidtoken";
        ex.getResponseHeaders().set("WWW-Authenticate", challenge(primaryRealm(name), reason, base + "/auth/primary/requesttoken", base + "/auth/primary"));
        send(ex, 401, "text/plain", "");
    }

    /** Without credentials the primary realm offers its sign-in choices. */
    private void primaryTokenEndpoint(HttpExchange ex, String base) throws IOException {
        String body = body(ex);
        String primary = authToken(ex, "CitrixAuth");
        if (primary != null && isValid(primaryTokens, primary)) {
            sendToken(ex, primaryTokens, xmlValue(body, "for-service"));
            return;
        }
        send(ex, 300, "application/vnd.citrix.requesttokenchoices+xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<requesttokenchoices>\n  <choices>\n    <choice>\n"
                        + "      <protocol>ExplicitForms</protocol>\n      <location>" + base + "/auth/primary/explicitforms</location>\n"
                        + "    </choice>\n  </choices>\n</requesttokenchoices>\n");
    }

    /** The OIDC path: a valid access token from this server's token endpoint buys a primary token. */
    private void primaryByBearer(HttpExchange ex) throws IOException {
        String body = body(ex);
        String access = authToken(ex, "Bearer");
        if (access != null && isValid(accessTokens, access)) {
            sendToken(ex, primaryTokens, xmlValue(body, "for-service"));
        } else {
            send(ex, 401, "text/plain", "");
        }
    }

    /** ExplicitForms: describes the web sign-in and opens a sign-in session held in a cookie. */
    private void explicitForms(HttpExchange ex, String base) throws IOException {
        body(ex);
        String session = newToken("session");
        signInSessions.put(session, "");
        ex.getResponseHeaders().set("Set-Cookie", "StandInSession=" + session + "; Path=/");
        String path = base.substring(baseUrl().length());
        send(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AuthenticateResponse>\n  <AuthenticationRequirements>\n"
                        + "    <PostBack>" + path + "/auth/primary/postback</PostBack>\n"
                        + "    <CancelPostBack>" + path + "/auth/primary/cancel</CancelPostBack>\n"
                        + "    <Requirements>\n      <Requirement>\n        <Credential>\n          <Type>webview</Type>\n"
                        + "          <StartUrl>" + base + "/auth/primary/signin</StartUrl>\n        </Credential>\n"
                        + "      </Requirement>\n    </Requirements>\n  </AuthenticationRequirements>\n</AuthenticateResponse>\n");
    }

    /** The sign-in page: GET shows the form, POST checks the credentials and redirects to the app with a one-time id. */
    private void signInPage(HttpExchange ex, String returnTo, String formPath) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            String hidden = hiddenFields(query(ex.getRequestURI().getRawQuery()));
            send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"" + formPath + "\">" + hidden
                    + "<input name=\"username\"/><input name=\"password\" type=\"password\"/><input type=\"submit\" value=\"Sign in\"/>"
                    + "</form></body></html>");
            return;
        }
        Map<String, String> form = query(body(ex));
        if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
            send(ex, 403, "text/html", "<html><body>Wrong user name or password</body></html>");
            return;
        }
        String target = form.get("_ri");
        if (target == null) target = returnTo;
        if (target == null) {
            send(ex, 400, "text/plain", "no return address");
            return;
        }
        String ott = newToken("ott");
        oneTimeTokens.put(ott, form.get("username"));
        redirect(ex, target + (target.contains("?") ? "&" : "?") + "WebviewResponseId=" + ott);
    }

    /** ExplicitForms post back: the one-time id from the sign-in page plus the session cookie give the primary token. */
    private void postBack(HttpExchange ex) throws IOException {
        Map<String, String> form = query(body(ex));
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("StandInSession=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        String ott = form.get("webviewResponseId");
        if (!m.find() || signInSessions.remove(m.group(1)) == null || ott == null || oneTimeTokens.remove(ott) == null) {
            send(ex, 403, "text/plain", "sign-in not completed");
            return;
        }
        sendToken(ex, primaryTokens, "primary");
    }

    private void destroyToken(HttpExchange ex) throws IOException {
        String token = xmlValue(body(ex), "token");
        boolean known = primaryTokens.remove(token) != null | serviceTokens.remove(token) != null;
        send(ex, known ? 200 : 404, "application/vnd.citrix.destroytokenresponse+xml", "<destroytokenresponse/>");
    }

    private void sendToken(HttpExchange ex, Map<String, Long> issued, String forService) throws IOException {
        long now = System.currentTimeMillis();
        long lifetime = tokenLifetimeSeconds;
        long expiry = now + lifetime * 1000;
        String token = newToken("tok");
        issued.put(token, expiry);
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // A token issued with a lifetime of 0 or less is already expired: its lifetime is sent as "0", which is no
        // time span, so the client falls back to the expiry date.
        String span = lifetime <= 0 ? "0"
                : String.format("%d.%02d:%02d:%02d", lifetime / 86400, lifetime / 3600 % 24, lifetime / 60 % 60, lifetime % 60);
        send(ex, 200, TOKEN_RESPONSE_TYPE, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<requesttokenresponse>\n"
                + "  <for-service>" + (forService == null || forService.isEmpty() ? "service" : forService) + "</for-service>\n"
                + "  <issued>" + iso.format(new java.util.Date(now)) + "</issued>\n"
                + "  <expiry>" + iso.format(new java.util.Date(expiry)) + "</expiry>\n"
                + "  <lifetime>" + span + "</lifetime>\n  <token>" + token + "</token>\n"
                + "  <webLogoffUrl>" + baseUrl() + "/oidc/logoff</webLogoffUrl>\n</requesttokenresponse>\n");
    }

    // ---------------------------------------------------------------- OIDC provider

    private void oidc(HttpExchange ex, String endpoint) throws IOException {
        String base = baseUrl() + "/oidc";
        switch (endpoint) {
            case ".well-known":
                send(ex, 200, "application/json", "{\"issuer\":\"" + base + "\",\"authorization_endpoint\":\"" + base + "/authorize\","
                        + "\"token_endpoint\":\"" + base + "/token\",\"revocation_endpoint\":\"" + base + "/revoke\","
                        + "\"scopes_supported\":[\"openid\",\"offline_access\"],\"response_types_supported\":[\"code\"],"
                        + "\"grant_types_supported\":[\"authorization_code\",\"refresh_token\"],"
                        + "\"code_challenge_methods_supported\":[\"S256\"]}");
                return;
            case "authorize":
                authorize(ex);
                return;
            case "token":
                tokenEndpoint(ex);
                return;
            case "revoke":
                String token = query(body(ex)).get("token");
                if (token != null) {
                    refreshTokens.remove(token);
                    accessTokens.remove(token);
                }
                send(ex, 200, "application/json", "{}");
                return;
            case "logoff":
                send(ex, 200, "text/html", "<html><body>signed out</body></html>");
                return;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    /** GET shows the sign-in form (the query is carried in hidden fields); a good POST redirects with a code. */
    private void authorize(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            signInPage(ex, null, "/oidc/authorize");
            return;
        }
        Map<String, String> form = query(body(ex));
        if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
            send(ex, 403, "text/html", "<html><body>Wrong user name or password</body></html>");
            return;
        }
        if (!"S256".equals(form.get("code_challenge_method")) || form.get("redirect_uri") == null || form.get("code_challenge") == null) {
            send(ex, 400, "text/plain", "invalid_request");
            return;
        }
        String code = newToken("code");
        codes.put(code, new String[]{form.get("code_challenge"), form.get("redirect_uri"), form.get("username")});
        String state = form.get("state");
        redirect(ex, form.get("redirect_uri") + "?code=" + code + (state == null ? "" : "&state=" + state));
    }

    private void tokenEndpoint(HttpExchange ex) throws IOException {
        Map<String, String> form = query(body(ex));
        String grant = form.get("grant_type");
        String user;
        if ("refresh_token".equals(grant)) {
            user = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
        } else if ("authorization_code".equals(grant)) {
            String[] c = codes.remove(String.valueOf(form.get("code")));
            user = c != null && c[0].equals(s256(form.get("code_verifier"))) && c[1].equals(form.get("redirect_uri")) ? c[2] : null;
        } else {
            send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (user == null) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = newToken("at");
        String refresh = newToken("rt");
        accessTokens.put(access, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        refreshTokens.put(refresh, user);
        send(ex, 200, "application/json", "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                + Math.max(tokenLifetimeSeconds, 1) + ",\"refresh_token\":\"" + refresh + "\"}");
    }

    // ---------------------------------------------------------------- helpers

    private static String s256(String verifier) {
        if (verifier == null) return "";
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isValid(Map<String, Long> issued, String token) {
        Long expiry = issued.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private String newToken(String kind) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return kind + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String authToken(HttpExchange ex, String scheme) {
        String value = ex.getRequestHeaders().getFirst("Authorization");
        if (value == null || !value.startsWith(scheme + " ")) return null;
        return value.substring(scheme.length() + 1).trim();
    }

    private static String xmlValue(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String hiddenFields(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                    .append(e.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            map.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod()) || bytes.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
