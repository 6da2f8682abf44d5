/*
 * STAND-IN for the gateway (the enterprise access gateway the micro-VPN tunnels through), which
 * can't be had here. A small HTTPS server on 127.0.0.1 (reached as "localhost") that keeps one
 * session cookie and serves the tunnel's requests: SecureBrowse requests
 * (/SecureBrowse/<scheme>/<host[:port]><path>) and CONNECT requests are relayed to the origin
 * they name when they carry the session cookie, else answered 401 with the cookie cleared; the
 * rewrite-mode service (/AGServices/rewriteMode) redirects to the gateway root with the session
 * cookie set; its root answers 401 without the session, with the WWW-Authenticate challenge set
 * by challengeAtRoot (a sign-on that takes a token service's tokens names that service). Other
 * services (sign-on pages) are added with route(prefix, handler).
 * A tunnel is pointed at it by its tunnel configuration's gateway URL, getUrl().
 */
package com.pelvaro.standin.gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class GatewayStandIn implements Closeable {
    public static final String SESSION_COOKIE_NAME = "NSC_AAAC";
    private static final char[] PASSWORD = "gateway".toCharArray();
    /** PKCS12 with the gateway's key and self-signed certificate for localhost / 127.0.0.1. */
    private static final String IDENTITY = ""
            + "MIIEEgIBAzCCA7wGCSqGSIb3DQEHAaCCA60EggOpMIIDpTCCASwGCSqGSIb3DQEHAaCCAR0EggEZMIIBFTCCAREGCyqGSIb3DQEM"
            + "CgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBR4Fd9HNQMvzCnbGYSTALsat5uKawICJxACASAwDAYIKoZI"
            + "hvcNAgkFADAdBglghkgBZQMEASoEELA9p2Yf1p5jJ5gT2clmCWUEUOiqkvaWX3qq0pezDALTAc2c1Yibz1LAinY550/Wrf3dVICs"
            + "8iVce1tlQaqgN8oxTBvUBTvrqmoYS5XgYw0wGunDivttVKb1rn2uJ+kE6MV4MUIwHQYJKoZIhvcNAQkUMRAeDgBnAGEAdABlAHcA"
            + "YQB5MCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc1MTAwMjU0NTMwggJxBgkqhkiG9w0BBwagggJiMIICXgIBADCCAlcGCSqGSIb3"
            + "DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUae3zP4CsxALUpWQJgZzndSfgt1gCAicQAgEgMAwGCCqGSIb3DQIJ"
            + "BQAwHQYJYIZIAWUDBAEqBBCagltEVQFdVt4PBU7eIwVygIIB4KtkOGAdskb2iub75zQ6x7iRiMWI+UQWLPNQTKPqXTbjk5ARoGPs"
            + "V0Geor1dGrS9ZY9lpcARs8XzIhwlvuErgJuP86dgCNOO+3H5tMZTZN8M3tBUS2KJgJQm09AkHyXoOG+z23fjgEzg8EIum3VDfJZ/"
            + "hwj9aTG9x2N0h3n3U6ieKZIy/Dk7srzEeBzr4yKgl6XhXLa09a8JIbdMZ5D2+MuEWi79X4JZNhPAMbcDVLub3ao6PDpVTk4QxSeR"
            + "CjhKvAA6iD659nNmOSsTuAEoePF7nr1V+dkEUUC0JySWNsAOY7rKCPO04EURHcOPGCXmi4zXeLv8N3v23r2K9prATv7dZPgUo8db"
            + "/sEJ+EyHkqgaGKRBEx3Nf4vFyxwNdMD16fZd7o70HtxpG1xXISnQs8xCm/oI46g6KCnrJPSsEfOP5+/D/W6fpLteRn41Ywtu9YLC"
            + "rlXWuHLhViVYz+D8ehbByw2ekC5THE3tkGJcoDs2vBpjzmsFCsOAO4E4WIizmHehugC54qlWU3mCW4jZga9IbabA8Qo38lQdqkvZ"
            + "V2WcTq419msP2v7QMINr87juudU4CtX5+/3UNlwg1AKFkdwA3WqLVFrpeu1oOYV6anyTihY4djPM7ZwBzry6s+T14jBNMDEwDQYJ"
            + "YIZIAWUDBAIBBQAEIFt4ESclWom59zHomeYYSsyTJZQTVr17lHsLIDA11wrdBBR5PajHtsKO0gNIvNAIUtnUgvudVAICJxA="
            ;

    /** Handles one request; the stand-in's own services and the ones added by route(). */
    public interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    private final SSLServerSocket serverSocket;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final KeyStore identity;
    private volatile String sessionCookie;
    private volatile String rootChallenge;

    /** Starts the gateway with the session whose cookie value is sessionValue. */
    public GatewayStandIn(String sessionValue) throws Exception {
        sessionCookie = SESSION_COOKIE_NAME + "=" + sessionValue;
        identity = KeyStore.getInstance("PKCS12");
        identity.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(IDENTITY)), PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(identity, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        route("/SecureBrowse/", this::secureBrowse);
        route("/AGServices/rewriteMode", this::rewriteMode);
        route("/", this::root);
        Thread acceptor = new Thread(this::acceptLoop, "gateway-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Adds a service; the longest matching path prefix handles a request. */
    public synchronized void route(String pathPrefix, Handler handler) {
        routes.put(pathPrefix, handler);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getUrl() {
        return "https://localhost:" + getPort();
    }

    /** The "Name=value" session cookie requests must carry, or null once expired. */
    public String getSessionCookie() {
        return sessionCookie;
    }

    /** Starts the session a sign-on (GatewaySignOn) set up, in place of the one before. */
    public void startSession(String sessionValue) {
        sessionCookie = SESSION_COOKIE_NAME + "=" + sessionValue;
    }

    /** Ends the session: later requests are answered 401 until a new session starts. */
    public void expireSession() {
        sessionCookie = null;
    }

    /** The WWW-Authenticate value of the root's 401, naming where a client gets a token. */
    public void challengeAtRoot(String challenge) {
        rootChallenge = challenge;
    }

    /** A PKCS12 trust store holding the gateway's certificate, for a client that must trust it. */
    public byte[] trustStore(char[] password) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, password);
        trust.setCertificateEntry("gateway", identity.getCertificate(identity.aliases().nextElement()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        trust.store(out, password);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "gateway-standin-exchange");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            Exchange exchange = Exchange.read(client);
            if (exchange == null) {
                return;
            }
            if ("CONNECT".equalsIgnoreCase(exchange.method)) {
                connect(exchange);
                return;
            }
            Handler handler = null;
            String match = "";
            synchronized (this) {
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    if (exchange.path().startsWith(route.getKey()) && route.getKey().length() > match.length()) {
                        match = route.getKey();
                        handler = route.getValue();
                    }
                }
            }
            if (handler == null) {
                exchange.respond(404, "Not Found", new TreeMap<>(), new byte[0]);
            } else {
                handler.handle(exchange);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private boolean hasSession(Exchange exchange) {
        String cookies = exchange.header("cookie");
        String session = sessionCookie;
        if (session == null || cookies == null) {
            return false;
        }
        for (String cookie : cookies.split(";")) {
            if (cookie.trim().equals(session)) {
                return true;
            }
        }
        return false;
    }

    private void refuse(Exchange exchange) throws IOException {
        refuse(exchange, null);
    }

    private void refuse(Exchange exchange, String challenge) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        if (challenge != null) {
            headers.put("WWW-Authenticate", challenge);
        }
        headers.put("Set-Cookie", SESSION_COOKIE_NAME + "=xyz;Path=/;expires=Thu, 01-Jan-1970 00:00:00 GMT");
        exchange.respond(401, "Unauthorized", headers, new byte[0]);
    }

    /** /SecureBrowse/<scheme>/<host[:port]><path>: relayed to that origin. */
    private void secureBrowse(Exchange exchange) throws IOException {
        if (!hasSession(exchange)) {
            refuse(exchange);
            return;
        }
        String rest = exchange.target.substring("/SecureBrowse/".length());
        int slash = rest.indexOf('/');
        String scheme = rest.substring(0, slash);
        String remainder = rest.substring(slash + 1);
        int pathStart = remainder.indexOf('/');
        String origin = scheme + "://" + (pathStart < 0 ? remainder + "/" : remainder);
        HttpURLConnection connection = (HttpURLConnection) new URL(origin).openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(exchange.method);
        for (Map.Entry<String, String> header : exchange.headers.entrySet()) {
            String name = header.getKey();
            if (!name.equals("host") && !name.equals("cookie") && !name.equals("x-citrix-gateway")
                    && !name.equals("connection") && !name.equals("content-length") && !name.startsWith("proxy-")) {
                connection.setRequestProperty(name, header.getValue());
            }
        }
        if (exchange.body.length > 0) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(exchange.body);
        }
        int code = connection.getResponseCode();
        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        Map<String, String> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            String name = field.getKey();
            if (name != null && !name.equalsIgnoreCase("transfer-encoding") && !name.equalsIgnoreCase("connection")
                    && !name.equalsIgnoreCase("content-length")) {
                headers.put(name, field.getValue().get(0));
            }
        }
        exchange.respond(code, connection.getResponseMessage(), headers, body != null ? readAll(body) : new byte[0]);
    }

    /** The rewrite-mode service: starts a session if none runs and redirects to the root with it. */
    private void rewriteMode(Exchange exchange) throws IOException {
        if (sessionCookie == null) {
            sessionCookie = SESSION_COOKIE_NAME + "=" + Long.toHexString(System.nanoTime());
        }
        Map<String, String> headers = new TreeMap<>();
        headers.put("Location", getUrl() + "/");
        headers.put("Set-Cookie", sessionCookie + ";Path=/");
        exchange.respond(302, "Found", headers, new byte[0]);
    }

    /** The gateway root: tells a client with the session which user agent it serves. */
    private void root(Exchange exchange) throws IOException {
        if (!hasSession(exchange)) {
            refuse(exchange, rootChallenge);
            return;
        }
        Map<String, String> headers = new TreeMap<>();
        headers.put("Content-Type", "text/plain");
        exchange.respond(200, "OK", headers, ("SecureBrowse session for " + exchange.header("user-agent"))
                .getBytes(StandardCharsets.UTF_8));
    }

    /** CONNECT host:port with the session cookie: answered 200, then bytes are piped both ways. */
    private void connect(Exchange exchange) throws IOException {
        if (!hasSession(exchange)) {
            refuse(exchange);
            return;
        }
        String[] target = exchange.target.split(":");
        try (Socket origin = new Socket(target[0], Integer.parseInt(target[1]))) {
            OutputStream toClient = exchange.socket.getOutputStream();
            toClient.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            toClient.flush();
            Thread upstream = new Thread(() -> pipe(exchange.input, origin));
            upstream.setDaemon(true);
            upstream.start();
            InputStream fromOrigin = origin.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = fromOrigin.read(buffer)) != -1) {
                toClient.write(buffer, 0, count);
                toClient.flush();
            }
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = from.read(buffer)) != -1) {
                to.getOutputStream().write(buffer, 0, count);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** One request on a gateway connection and the means to answer it. */
    public static class Exchange {
        public final String method;
        public final String target;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final byte[] body;
        final Socket socket;
        final InputStream input;

        private Exchange(Socket socket, InputStream input, String method, String target, Map<String, String> headers, byte[] body) {
            this.socket = socket;
            this.input = input;
            this.method = method;
            this.target = target;
            this.headers = headers;
            this.body = body;
        }

        static Exchange read(Socket socket) throws IOException {
            InputStream input = socket.getInputStream();
            String line = readLine(input);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            Map<String, String> headers = new TreeMap<>();
            String header;
            while ((header = readLine(input)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                String name = header.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = header.substring(colon + 1).trim();
                headers.merge(name, value, (first, second) -> name.equals("cookie") ? first + "; " + second : first + ", " + second);
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            int read = 0;
            while (read < body.length) {
                int count = input.read(body, read, body.length - read);
                if (count == -1) {
                    break;
                }
                read += count;
            }
            return new Exchange(socket, input, parts[0], parts[1], headers, body);
        }

        private static String readLine(InputStream input) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = input.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
        }

        /** The path of the request target, without its query. */
        public String path() {
            int query = target.indexOf('?');
            return query < 0 ? target : target.substring(0, query);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        public void respond(int code, String reason, Map<String, String> headers, byte[] body) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason != null ? reason : "").append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream output = socket.getOutputStream();
            output.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            output.write(body);
            output.flush();
        }
    }
}
