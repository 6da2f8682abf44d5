/*
 * Supplies both TLS ends of the loopback proxy and reads the gateway's reply to a tunnelled
 * request. The proxy's own identity, a PKCS12 store built into the class, is loaded once into two
 * shared SSLContexts. The server context is for the socket the proxy presents to the application.
 * The client context trusts that certificate and, together with getProxyHostnameVerifier, serves
 * clients that talk to the proxy. openTunnelStream copies the gateway's status and headers into
 * the HttpRequest2, may answer a CitrixPkop challenge by reopening the connection and calling
 * itself, and then hands the connection to ResponseHandler. The per-instance pkinitAttempted flag
 * limits that retry to one per TunnelSockets.
 */
package com.pelvaro.mvpn.tunnel;

import android.content.Context;
import android.util.Base64;

import com.pelvaro.mvpn.helper.TunnelConfigStore;
import com.pelvaro.mvpn.mitm.GatewayParams;
import com.pelvaro.mvpn.mitm.MitmLogger;
import com.pelvaro.mvpn.mitm.RequestHandler;
import com.pelvaro.mvpn.mitm.ResponseHandler;
import com.pelvaro.mvpn.network.CryptoSslSocketFactory;
import com.pelvaro.mvpn.pkinit.PkinitOps;
import com.pelvaro.mvpn.request.HttpRequest2;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The two ends of a tunnelled exchange: the TLS socket the proxy presents to an application after
 * CONNECT, and the gateway's answer to a SecureBrowse request, turned into the stream the
 * application reads. An instance carries one request's PKINIT retry state.
 */
public class TunnelSockets {
    private static final String TAG = "MITMv2-TunnelSockets";
    private static final MitmLogger log = MitmLogger.getInstance();
    /**
     * Used by loadProxyIdentity both to open the built-in store and to unlock its key in the
     * KeyManagerFactory.
     */
    private static final char[] PROXY_PASSWORD = "mvpnproxy".toCharArray();
    /** PKCS12 identity of the loopback proxy (self-signed, EC P-256, valid ten years from 2026). */
    private static final String PROXY_IDENTITY = ""
            + "MIIEHgIBAzCCA8gGCSqGSIb3DQEHAaCCA7kEggO1MIIDsTCCASgGCSqGSIb3DQEHAaCCARkEggEVMIIBETCCAQ0GCyqGSIb3DQEM"
            + "CgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBSiLLj0LcKJO+hCZxiL7sQb6PZv0wICJxACASAwDAYIKoZI"
            + "hvcNAgkFADAdBglghkgBZQMEASoEEBDB/JuJ2HS0S3ygK3MowH4EUF9d18/NLovBKaUUuEY7thvFlUnhqoKZBANAtdZQ7XEGJZ6Y"
            + "0BO7Wc47RZvtdXHt/NlLQwgZd1J7n6RXetja6h80/ekU0Tzkj4PUTZJ4vVVTMT4wGQYJKoZIhvcNAQkUMQweCgBwAHIAbwB4AHkw"
            + "IQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzUxMDAyNDYyNjCCAoEGCSqGSIb3DQEHBqCCAnIwggJuAgEAMIICZwYJKoZIhvcNAQcB"
            + "MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBTET1L4t2dRUTLLfW5KO9GKiM7CwQICJxACASAwDAYIKoZIhvcNAgkFADAd"
            + "BglghkgBZQMEASoEELL5xfSEIUFSZwM5Xkf3GWGAggHwA0JWjkB5F5E0r5YtAtEbUScv6TBMn7fgbmCtX6LJsTwNBaBz1ddkP803"
            + "8k9FNnbRkxF1AoT1X0EiZtDbOsrDbncxp71N8z2USONQbq+c822Z6ZWrTKr5m990gKfODmGXZI++x7u//kM0mP72LDDOYB12b15g"
            + "8y24HzVAQBZouAKoS1J70DVthG08aTaWYMEomirFj86Cq4JYfxdORanAkV29wzW4zwZwMROOSJ3uIRLOBokpf+mVjzSP1Bz+jbsj"
            + "mnT6FjRrQNbzyJsPWwB7+mqyF4Wo49sKTNx/IpluXEZb/HEzZBJUrObB8Z7cHuL/rSmo2CmGfUDDAS6Tw5bsSKCty6MUICh40Wit"
            + "U7y7j/miCWYD9/Y2bKRKqIUpDgTKm8n27/zdd+KIMQZYITD0cxDJM59/ZZA7zZpBMbhjJQxpW4CDEVk1KrM3Xy6HVG55NKnTBPK1"
            + "2ALQETx7L61ihxpKp/4DwHTvf/HhOaX8zSuO99FSZJGnT+HAZpD5sO+cTcUzC2jvbkchzbziM1/RkPCw4wiMKbmW3b64AnAfNMzC"
            + "U7IyqVYIOBOd6U+9KE/PxSYHy+HHSM04kAY1vtjOOJeF0Vr9E2350nI0ZKO5rvQzkaGhhuT9esj5/NkT5ZDw0oXHeRvQjrblhphQ"
            + "uhLQPDBNMDEwDQYJYIZIAWUDBAIBBQAEIL6AU2DgglPdS5O3HlYNBLeHG0B8IdBl3WcrSJYs3ELLBBTePTMQxgApT6EQfbn55DPF"
            + "UxALZAICJxA="
            ;
    /**
     * These are filled together by loadProxyIdentity under the class lock and never reset. A null
     * server context means the store has not been loaded yet.
     */
    private static SSLContext proxyServerContext;
    private static SSLContext proxyClientContext;
    /**
     * Both ProxyTrustManager and the hostname verifier compare peers against this with equals. It
     * is null until the store is loaded.
     */
    private static X509Certificate proxyCertificate;

    /**
     * Once true, a second challenge on the same instance reaches ResponseHandler as a plain 401.
     */
    private boolean pkinitAttempted;
    private final Context context;
    private final String host;

    public TunnelSockets(boolean pkinitAttempted, Context context, String host) {
        this.pkinitAttempted = pkinitAttempted;
        this.context = context;
        this.host = host;
    }

    /**
     * Reads the gateway's answer into the request's response status and headers and returns
     * status line, headers and body as one stream. A CitrixPkop challenge is answered once by
     * repeating the request with the PKINIT response; a 401 without one means the gateway session
     * expired, which is reported with the cookie the gateway set.
     */
    public static InputStream openTunnelStream(HttpsURLConnection conn, TunnelSockets tunnelSockets, Context context,
                                               HttpRequest2 request, TunnelConfiguration tunnelConfig) throws IOException {
        // A null connection fails here, before any header is read, with the instance's host in the
        // message.
        if (conn == null) {
            throw new IOException("No connection to the gateway for " + tunnelSockets.host);
        }
        int code = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(conn);
        Map<String, List<String>> fields = citrix.javax.net.ssl.HttpsURLConnection.getHeaderFields(conn);
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // As in HttpURLConnection's header map, the null key holds the status line (for
            // example "HTTP/1.1 401 Unauthorized"), and its first value becomes the response
            // status.
            if (field.getKey() == null) {
                request.setResponseStatus(new HttpRequest2.ResponseStatus(field.getValue().get(0)));
            } else {
                // Earlier values of the same name are removed first (matched without case). On the
                // PKINIT retry, the second answer's headers therefore replace the first's instead
                // of doubling them.
                request.getResponseHeaders().remove(field.getKey(), true);
                for (String value : field.getValue()) {
                    request.getResponseHeaders().add(field.getKey(), value);
                }
            }
        }
        // Each tunnelled exchange ends by closing the application's connection.
        request.getResponseHeaders().set("Connection", "close");
        log.debugMasked(TAG, "Gateway answered " + code + " for ", tunnelSockets.host);
        // Only a 401 is handled here; every other code goes straight to ResponseHandler.
        if (code == 401) {
            String challenge = PkinitOps.parseChallenge(request);
            // A 401 has three outcomes. A challenge on the first try is answered once. A challenge
            // after an answered one, or one PkinitOps produced no response for, falls through with
            // the 401. No challenge at all is treated as an expired gateway session.
            if (challenge != null && !tunnelSockets.pkinitAttempted) {
                String response = PkinitOps.processRequest(challenge, request, context);
                if (response != null) {
                    // Marked before the retry so the recursive call cannot answer another
                    // challenge; the recursion is at most one level deep.
                    tunnelSockets.pkinitAttempted = true;
                    // The first connection is closed before reopening. Because set removes every
                    // earlier value, any Authorization header the application sent is replaced.
                    citrix.javax.net.ssl.HttpsURLConnection.disconnect(conn);
                    request.getRequestHeaders().set("Authorization", "CitrixPkop " + response);
                    // The retry goes to the port read from the first connection's URL; a URL
                    // without an explicit port gives -1 here.
                    HttpsURLConnection retry = RequestHandler.openTunneledConnection(context, tunnelConfig,
                            citrix.javax.net.ssl.HttpsURLConnection.getURL(conn).getPort(), request);
                    return openTunnelStream(retry, tunnelSockets, context, request, tunnelConfig);
                }
            } else if (challenge == null && GatewayParams.getInstance() != null) {
                // The connection's Set-Cookie value goes to GatewayParams. With no GatewayParams
                // instance, the 401 is simply passed on.
                GatewayParams.getInstance().onCookieExpired(
                        citrix.javax.net.ssl.HttpsURLConnection.getHeaderField(conn, "Set-Cookie"), context);
            }
        }
        // On the retry path the stream comes from the recursive call, so the body is always read
        // from the connection whose headers were copied last.
        return ResponseHandler.getResponseStream(request, conn);
    }

    /**
     * Turns the application's socket, after the proxy answered its CONNECT, into the server end
     * of a TLS connection: with the crypto API's keys in FIPS mode, else with the proxy's own
     * identity.
     */
    public static SSLSocket createSslSocket(Socket socket, Context context) throws IOException {
        // The FIPS choice follows the stored configuration, which falls back to the SDK's when
        // none was set. A null configuration uses the built-in identity.
        TunnelConfiguration configuration = TunnelConfigStore.getInstance(context).getTunnelConfiguration();
        SSLSocketFactory factory;
        try {
            // Any failure while building the factory, including loading the built-in store,
            // becomes an IOException with its cause kept.
            factory = configuration != null && configuration.isFipsMode()
                    ? CryptoSslSocketFactory.getInstance(context) : getProxyServerContext().getSocketFactory();
        } catch (Exception e) {
            throw new IOException("No TLS identity for the proxy: " + e.getMessage(), e);
        }
        // Layers TLS over the already-connected socket, named by the client's address and port.
        // The final true is createSocket's autoClose, so closing the TLS socket also closes the
        // application's socket.
        SSLSocket sslSocket = (SSLSocket) citrix.javax.net.ssl.SSLSocketFactory.createSocket(factory, socket,
                citrix.java.net.Socket.getInetAddress(socket).getHostAddress(), citrix.java.net.Socket.getPort(socket), true);
        // The application starts the handshake as a client, so this end must act as the server and
        // present the certificate.
        citrix.javax.net.ssl.SSLSocket.setUseClientMode(sslSocket, false);
        return sslSocket;
    }

    private static synchronized void loadProxyIdentity() throws GeneralSecurityException, IOException {
        // Only the first successful call builds anything. The class lock keeps concurrent first
        // calls from building the contexts twice.
        if (proxyServerContext == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(Base64.decode(PROXY_IDENTITY, Base64.DEFAULT)), PROXY_PASSWORD);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, PROXY_PASSWORD);
            // Takes the certificate of the first alias, so the store is expected to hold a single
            // entry.
            proxyCertificate = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
            SSLContext server = SSLContext.getInstance("TLS");
            // Null trust managers and random source make init use the platform defaults for those
            // parts.
            server.init(keyManagerFactory.getKeyManagers(), null, null);
            SSLContext client = SSLContext.getInstance("TLS");
            // The client context offers no client key and trusts through ProxyTrustManager only.
            client.init(null, new TrustManager[]{new ProxyTrustManager()}, null);
            // Assigned only after both contexts were built, so a failure part-way leaves them null
            // and the next call tries again.
            proxyServerContext = server;
            proxyClientContext = client;
        }
    }

    private static SSLContext getProxyServerContext() throws GeneralSecurityException, IOException {
        loadProxyIdentity();
        return proxyServerContext;
    }

    /**
     * For the application's tunnelled clients: trusts what the platform trusts and the proxy's own
     * certificate, which stands in for every host reached through the tunnel.
     */
    public static SSLSocketFactory getProxyClientSocketFactory() throws GeneralSecurityException, IOException {
        // Loading first guarantees that proxyClientContext is non-null.
        loadProxyIdentity();
        return proxyClientContext.getSocketFactory();
    }

    public static X509TrustManager getProxyClientTrustManager() throws GeneralSecurityException, IOException {
        loadProxyIdentity();
        // Each call builds a fresh ProxyTrustManager. The load matters because only it sets
        // proxyCertificate, which the manager compares against.
        return new ProxyTrustManager();
    }

    /** Accepts the proxy's certificate for any host name; other peers are verified as usual. */
    public static HostnameVerifier getProxyHostnameVerifier() {
        // This verifier does not load the store itself. Before any load its comparison never
        // matches, and every peer goes to the default verifier.
        return (hostname, session) -> {
            try {
                // Certificate equals compares encoded forms. A session without peer certificates
                // throws SSLPeerUnverifiedException, an IOException, and is refused.
                if (session.getPeerCertificates()[0].equals(proxyCertificate)) {
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
            // Any other leaf is checked by the platform's default verifier against the requested
            // host name.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        };
    }

    private static class ProxyTrustManager implements X509TrustManager {
        private final X509TrustManager platform;

        ProxyTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Uses the factory's first trust manager as the platform one and expects it to be an
            // X509TrustManager.
            platform = (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains go to the platform unchanged; the proxy's certificate gets no
            // exception here.
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A chain whose leaf equals the proxy's certificate is accepted with no platform
            // check. An empty chain, or any other leaf, goes to the platform, which throws for an
            // empty chain.
            if (chain.length == 0 || !chain[0].equals(proxyCertificate)) {
                platform.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Lists only the platform's issuers; the proxy certificate is trusted by identity, not
            // as an issuer.
            return platform.getAcceptedIssuers();
        }
    }
}
