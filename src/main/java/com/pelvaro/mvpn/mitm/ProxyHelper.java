/*
 * Prepares and starts the local proxy from a TunnelConfiguration, and answers per-host tunnelling
 * and per-request client questions once it runs. initProxy runs the set-up in a fixed sequence:
 * certificate pins, client-certificate socket factory, gateway parameters, gateway-host exclusion,
 * cookie check, then ProxyServer start. A failure in the factory, gateway or cookie step stops the
 * sequence before the server starts. Two static fields are shared across calls: the cached
 * tunnelConfig, which willHostNameTunnel reuses or lazily loads, and debugEnabled. The remaining
 * helpers close sockets while swallowing IOException and match a request to a client by User-Agent
 * or Proxy-Authorization.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.VisibleForTesting;

import com.pelvaro.mvpn.appcert.CertStore;
import com.pelvaro.mvpn.appcert.Credential;
import com.pelvaro.mvpn.security.CertificateProvider;
import com.pelvaro.mvpn.codec.ByteCodec;
import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.CertificatePinManager;
import com.pelvaro.mvpn.network.ClientCertSslSocketFactory;
import com.pelvaro.mvpn.network.ExecutorHolder;
import com.pelvaro.mvpn.request.HttpRequest2;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.concurrent.Future;

public class ProxyHelper {
    private static final MitmLogger log = MitmLogger.getInstance();
    /**
     * Set by initProxy, and cleared when it gets a null configuration; willHostNameTunnel fills it
     * from TunnelConfiguration.getInstance when empty.
     */
    private static TunnelConfiguration tunnelConfig;
    /**
     * Copied from the configuration on each non-null initProxy call; a null call leaves the
     * previous value in place.
     */
    private static boolean debugEnabled = false;

    /**
     * Only static members; the class is never instantiated.
     */
    private ProxyHelper() {

    }

    /**
     * Loads only when the store has no credential. On the cookieless path it runs from both
     * configureGatewayParams and setSecureBrowseSuffix; the second call loads again only if the
     * store still has no credential then.
     */
    private static void fetchAppCert(Context context) {
        log.infoMasked("MITMv2-ProxyHelper", "Fetching app cert...", null);
        final Credential credential = CertStore.getInstance(context).getCredential();

        if (credential == null) {
            CertStore.getInstance(context).load(false);
        }
    }

    /**
     * Mutates the configuration's own list and needs GatewayParams already initialized, which
     * initProxy ensures by calling this only after gateway set-up succeeds; the host is appended
     * without checking for an existing entry.
     */
    private static void addDomainToExclusions(TunnelConfiguration tunnelConfiguration) {
        // Add the gateway host to the exclude list
        if (tunnelConfiguration.getTunnelExcludeDomainList() != null) {
            tunnelConfiguration.getTunnelExcludeDomainList().add(GatewayParams.getInstance().getHost());
        } else {
            // There is no exclude list
            LinkedList<String> list = new LinkedList<>();
            list.add(GatewayParams.getInstance().getHost());
            tunnelConfiguration.setTunnelExcludeDomainList(list);
        }
    }


    /**
     * The null check comes after the log, so a null socket is still logged; IOException is
     * swallowed so cleanup code needs no try block.
     */
    public static void closeServerSocket(ServerSocket serverSocket) {
        // If the serverSocket is null don't attempt to close it
        log.infoMasked("MITMv2-ProxyHelper", "Closing server socket: " + serverSocket, null);
        if (serverSocket != null) {
            try {
                citrix.java.net.ServerSocket.close(serverSocket);
            } catch (IOException ioe) {
                log.infoMasked("MITMv2-ProxyHelper", "Failed to close socket, this can be ignored: " + ioe.getMessage(), null);
            }
        }
    }

    /**
     * Same as closeServerSocket but silent for null.
     */
    public static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                citrix.java.net.Socket.close(socket);
            } catch (IOException ioe) {
                log.infoMasked("MITMv2-ProxyHelper", "Failed to close socket, this can be ignored: " + ioe.getMessage(), null);
            }
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Returns false for a null configuration, a null URL or an unresolvable host; a malformed URL
     * makes URI.create throw IllegalArgumentException, which is not caught here or in initProxy.
     */
    private static boolean configureGatewayParams(Context context, TunnelConfiguration tunnelConfiguration) {
        log.infoMasked("MITMv2-ProxyHelper", "Creating NetScaler Gateway Parameters...", null);
        boolean result = true;
        if (tunnelConfiguration == null || tunnelConfiguration.getUrl() == null) {
            log.errorMasked("MITMv2-ProxyHelper", "Citrix Gateway URI not set in tunnel configuration.", null);
            result = false;
        } else {
            URI uri = URI.create(tunnelConfiguration.getUrl());

            try {
                GatewayParams.initialize(uri, tunnelConfiguration.getCookie(), tunnelConfiguration.getUserAgent());
                // Runs after initialize because getInstance reads the new parameters; the stored
                // flag is what validateCookie reads later.
                tunnelConfiguration.setCookieExpired(GatewayParams.getInstance().isCookieExpired(tunnelConfiguration.getCookie()));

                // Fetch the app authentication certificate
                fetchAppCert(context);
            } catch (UnknownHostException ex) {
                log.errorMasked("MITMv2-ProxyHelper", "Could not obtain an IP for ", uri.getHost());
                result = false;
            }
        }

        if (!result) {
            log.errorMasked("MITMv2-ProxyHelper", "Invalid gateway configuration, SecureBrowse will not start.", null);
        } else {
            log.infoMasked("MITMv2-ProxyHelper", "Gateway parameters configured successfully.", null);
        }

        log.infoMasked("MITMv2-ProxyHelper", "Creating NetScaler Gateway parameters returned " + result, null);
        return result;
    }

    /**
     * Success needs both a normal return from start and ProxyServer not reporting itself closed; a
     * start that returns while closed still yields false.
     */
    private static boolean startProxyServer(Context context, TunnelConfiguration tunnelConfiguration, String tmpName) {
        log.infoMasked("MITMv2-ProxyHelper", "Starting Proxy Server...", null);
        boolean started = false;

        // Try to start the proxy server
        try {
            ProxyServer.getInstance().start(context, tunnelConfiguration, tmpName);

            // Only report success if the proxy server is not closed
            if (!ProxyServer.isClosed()) {
                started = true;

                log.infoMasked("MITMv2-ProxyHelper", "Proxy Server started successfully!", null);
            }
        } catch (TunnelException ex) {
            log.errorMasked("MITMv2-ProxyHelper", "Failed to start tunnel, invalid tunnel configuration.", null);
        } catch (IOException ex) {
            log.errorMasked("MITMv2-ProxyHelper", "Failed to start tunnel: " + ex.getMessage(), null);
        }
        return started;
    }

    /**
     * Order matters: pinning comes first, before any gateway handshake; a failed client cert
     * factory then stops everything. Next come gateway parameters, exclusions, the cookie check
     * and the server start. The configuration is cached even when later steps fail.
     */
    public static boolean initProxy(Context context, String tmpName, TunnelConfiguration tunnelConfiguration) {
        log.infoMasked("MITMv2-ProxyHelper", "Initializing proxy...", null);
        boolean started = false;

        // Clearing the cache makes the next willHostNameTunnel call reload the configuration.
        if (tunnelConfiguration == null) {
            log.errorMasked("MITMv2-ProxyHelper", "Invalid tunnel configuration.", null);
            tunnelConfig = null;
        } else {
            // Cache the tunnel config for later
            tunnelConfig = tunnelConfiguration;
            debugEnabled = tunnelConfiguration.isDebugEnabled();
            // Pins are set before the first gateway handshake (the SecureBrowse suffix set-up below).
            initCertPinning(tunnelConfiguration);
            // Init clientcert factory and continue if initialization was successful
            if (initClientCertFactory(context, tunnelConfiguration)) {
                // Only the gateway branches below can clear this.
                boolean initialized = true;

                // Initialize the gateway parameters for SecureBrowse
                if (tunnelConfiguration.isSecureHubTunnelConfig()) {
                    // If the gateway parameters were initialized successfully, check the cookie
                    initialized = configureGatewayParams(context, tunnelConfiguration);
                    if (initialized) {
                        // If there is no cookie, run the SecureBrowse suffix setup
                        if (tunnelConfiguration.getCookie() == null) {
                            // Without a cookie the suffix task's result decides whether start-up
                            // continues.
                            initialized = setSecureBrowseSuffix(context, tunnelConfiguration);
                        } else {
                            log.infoMasked("MITMv2-ProxyHelper", "Using cookie from tunnel configuration: ", tunnelConfiguration.getCookie());
                        }
                    }
                } else {
                    // Initialize the gateway parameters from the AG address
                    try {
                        // This branch neither fetches the app cert nor sets the cookie-expired
                        // flag, so validateCookie sees whatever flag the configuration already
                        // holds; a null AG address makes URI.create throw NullPointerException.
                        GatewayParams.initialize(URI.create(tunnelConfiguration.getAgAddress()), tunnelConfiguration.getCookie(), tunnelConfiguration.getUserAgent());
                    } catch (UnknownHostException e) {
                        log.errorMasked("MITMv2-ProxyHelper", "Unknown host, VPN proxy will not be enabled: ", e.getMessage());
                        initialized = false;
                    }
                }

                // If initialization succeeded, we can continue
                if (initialized) {
                    addDomainToExclusions(tunnelConfiguration);
                    // Fails only for an expired cookie when no login is in progress and the server
                    // is closed.
                    if (validateCookie(tunnelConfiguration)) {
                        log.infoMasked("MITMv2-ProxyHelper", "Starting VPN proxy...", null);
                        started = startProxyServer(context, tunnelConfiguration, tmpName);
                    }
                }
            }
        }

        log.infoMasked("MITMv2-ProxyHelper", "Initialize proxy successfully = " + started, null);
        return started;
    }

    /**
     * False for a null request or header set. The User-Agent check is a plain substring test, so
     * appId "abc" matches "Mozilla/5.0 abc/2"; appId must be non-null whenever a User-Agent
     * exists, because String.contains(null) throws.
     */
    public static boolean matchesClient(HttpRequest2 httpRequest2, String appId) {
        boolean matches = false;

        if (httpRequest2 != null && httpRequest2.getRequestHeaders() != null) {
            // Check whether the User-Agent header contains the given id
            final String userAgent = httpRequest2.getRequestHeaders().getHeader("User-Agent");
            if (userAgent != null) {
                matches = userAgent.contains(appId);
            }

            // If the user-agent does not match, look for proxy-authorization header
            if (!matches) {
                final String proxyAuth = httpRequest2.getRequestHeaders().getHeader("Proxy-Authorization");
                if (proxyAuth != null) {
                    matches = basicAuthMatches(proxyAuth, appId);
                }
            }
        }

        return matches;
    }

    /**
     * The scheme must be the second-to-last space-separated token and the payload the last. "Basic
     * xyz" splits into ["Basic","xyz"] and decodes "xyz"; "Basic  xyz" with two spaces splits into
     * ["Basic","","xyz"], so the scheme test sees "" and returns false. Bytes and text use the
     * platform default charset.
     */
    private static boolean basicAuthMatches(String authValue, String userInfo) {
        boolean matches = false;

        String[] split = authValue.split(" ");
        if (split.length > 1 && !TextUtils.isEmpty(userInfo) && "Basic".equalsIgnoreCase(split[split.length - 2])) {
            byte[] decoded = ByteCodec.decode(split[split.length - 1].getBytes());
            if (decoded != null) {
                String auth = new String(decoded);
                matches = auth.contains(userInfo);
            }
        }
        return matches;
    }


    /**
     * The flag passed is true exactly when the configuration supplies a key list.
     */
    private static void initCertPinning(TunnelConfiguration tunnelConfiguration) {
        log.infoMasked("MITMv2-ProxyHelper", "Initializing cert pinning manager", null);
        if (tunnelConfiguration.getPinnedPublicKeys() == null) {
            CertificatePinManager.getInstance().setPinnedKeys(null, false);
        } else {
            CertificatePinManager.getInstance().setPinnedKeys(tunnelConfiguration.getPinnedPublicKeys(), true);
        }
    }

    /**
     * False when the factory is null or setting key managers throws TunnelException; initProxy
     * then stops before any gateway work.
     */
    private static boolean initClientCertFactory(final Context context, TunnelConfiguration tunnelConfiguration) {
        log.infoMasked("MITMv2-ProxyHelper", "Initializing ClientCertSslSocketFactory...", null);
        boolean initialized = false;
        try {
            final ClientCertSslSocketFactory factory = ClientCertSslSocketFactory.getInstance(context, tunnelConfiguration);
            if (factory != null) {
                factory.setKeyManagers(CertificateProvider.getKeyManagers(context, null));
                initialized = true;
            } else {
                log.errorMasked("MITMv2-ProxyHelper", "Failed to instantiate Client Cert SSL Factory.", null);
            }
            // If there was a problem setting the key manager, log it as an error and do not initialize the proxy server
        } catch (TunnelException e) {
            log.errorMasked("MITMv2-ProxyHelper", "Failed to set keyManagers for Client Cert SSL Factory: " + e.getMessage(), null);
        }

        log.infoMasked("MITMv2-ProxyHelper", "ClientCertSslSocketFactory initialized successfully? " + initialized, null);
        return initialized;
    }


    @VisibleForTesting
    public static boolean setSecureBrowseSuffix(final Context context, final TunnelConfiguration tunnelConfig) {
        log.infoMasked("MITMv2-ProxyHelper", "Setting SecureBrowse suffix...", null);
        boolean result = false;
        try {
            // Execute the suffix task, no need to wait because its async. A stopped proxy shut the
            // executor down, so a new one is made first.
            ExecutorHolder.resetExecutorIfShutdown();
            Future<Boolean> future = ExecutorHolder.getExecutor().submit(new SuffixTask(tunnelConfig, context));
            // Download the authentication cert
            fetchAppCert(context);
            // Block and wait for a return result
            result = future.get();
        } catch (Exception ex) {
            log.errorMasked("MITMv2-ProxyHelper", "Exception caught" + ex.getMessage(), null);
        }
        log.infoMasked("MITMv2-ProxyHelper", "Setting SecureBrowse suffix returns " + result, null);
        return result;
    }

    @VisibleForTesting
    public static boolean validateCookie(TunnelConfiguration tunnelConfiguration) {
        log.infoMasked("MITMv2-ProxyHelper", "Validating NetScaler Gateway cookie...", null);
        boolean isValid = true;
        if (tunnelConfiguration.isCookieExpired()) {
            GatewayParams params = GatewayParams.getInstance();
            if (params != null) {
                // a login in progress still counts as valid
                if (params.isLoginInProgress()) {
                    log.debugMasked("MITMv2-ProxyHelper", "Login to gateway in progress, cookie not updated for VPN.", null);
                } else if (ProxyServer.isClosed()) {
                    isValid = false;
                    log.errorMasked("MITMv2-ProxyHelper", "Failed to start proxy, invalid cookie!", null);
                } else {
                    log.debugMasked("MITMv2-ProxyHelper", "Cookie updated in MITM, proxy is already started.", null);
                }
            }

        }
        log.infoMasked("MITMv2-ProxyHelper", "Is NetScaler Gateway cookie valid? " + isValid, null);
        return isValid;
    }

    @Keep
    public static boolean willHostNameTunnel(Context ctx, String hostname) {
        boolean willTunnel = false;


        try {
            if (tunnelConfig == null) {
                tunnelConfig = TunnelConfiguration.getInstance(ctx);
            }

            if (tunnelConfig != null && tunnelConfig.getSplitTunnelRules() != null) {

                willTunnel = tunnelConfig.getSplitTunnelRules().shouldTunnel(hostname);
            } else {
                log.errorMasked("MITMv2-ProxyHelper", "Invalid tunnel configuration...", null);
            }
        } catch (Exception ex) {
            log.errorMasked("MITMv2-ProxyHelper", "Exception occurred while calling willHostnameTunnel(): ",
                    ex.getMessage());
        }
        log.debugMasked("MITMv2-ProxyHelper", "willHostnameTunnel() = " + willTunnel, null);
        return willTunnel;
    }
}
