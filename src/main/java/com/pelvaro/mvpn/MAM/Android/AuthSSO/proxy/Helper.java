/*
 * Starts and stops a local intercepting proxy for the tunnel and cleans requests that pass through
 * it. startTunnel stores the configuration in static fields and installs trust managers. It then
 * records the gateway in ConnectionParams and loads certificate pins. Last, it starts a
 * MitmProxyTask on its own thread, unless the cookie is flagged expired. The mitmProxy field is
 * the shared state: getProxyToken, getProxyPort and isProxyRunning read it, and startProxy and
 * stopProxy replace or clear it. isValidRequest checks that the User-Agent carries the proxy id.
 * cleanRequestHeaders removes that id and any Basic credentials that carry the proxy token.
 * willHostnameTunnel applies the split-tunnel rules.
 */
package com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.VisibleForTesting;

import com.pelvaro.mvpn.a.MitmProxyTask;
import com.pelvaro.mvpn.a.TrustStore;
import com.pelvaro.mvpn.a.WrappedSocket;
import com.pelvaro.mvpn.codec.ByteCodec;
import com.pelvaro.mvpn.security.CertificateProvider;
import com.pelvaro.mvpn.security.DelegatingTrustManager;
import com.pelvaro.mvpn.cert.CertRetryPolicy;
import com.pelvaro.mvpn.c.Logger2;
import com.pelvaro.mvpn.c.CertAcceptanceStore;
import com.pelvaro.mvpn.connection.ConnectionParams;
import com.pelvaro.mvpn.d.SecureBrowseChecker;
import com.pelvaro.mvpn.helper.TunnelConfigStore;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public class Helper {
    private static final String TAG = "MVPN-MITM-Helper";
    private static boolean debugEnabled;
    private static Pair<String, String> proxyCredentials;
    private static TunnelConfiguration tunnelConfiguration;
    private static Context appContext;
    private static Logger2 logger = Logger2.getInstance();
    @VisibleForTesting
    public static MitmProxyTask mitmProxy = null;

    /**
     * Splits the value on commas and drops each piece that isMitmBasicAuth flags, then rejoins the
     * rest with commas. Pieces are not trimmed. For example, "Basic T, Bearer x", where T decodes
     * to text holding the token, becomes " Bearer x" with its leading space kept.
     */
    private static String stripMitmTokens(Header header) {
        StringBuilder stringBuilder = new StringBuilder();

        String inputHeader = header.getValue();
        String[] array = inputHeader.split(",");
        for (String basicString : array) {
            if (isMitmBasicAuth(basicString)) {
                logger.debug(TAG, "Cleared mitmProxy specific content from request headers");
                continue;
            }

            // An empty piece gets no separator, so runs of commas do not leave empty entries
            // behind a kept value.
            if (stringBuilder.length() > 0 && !basicString.isEmpty()) {
                stringBuilder.append(",");
            }
            stringBuilder.append(basicString);
        }

        return stringBuilder.toString();
    }

    /**
     * mitmProxy is cleared after stop, so getProxyToken and getProxyPort report no task.
     */
    public static void stopProxy() {
        if (mitmProxy != null) {
            mitmProxy.stop();
            mitmProxy = null;
        }

    }

    public static void setTunnelConfiguration(TunnelConfiguration tunnelConfig) {
        tunnelConfiguration = tunnelConfig;
    }

    /**
     * A missing "wrappedSocket" attribute does nothing. A close failure is only logged. The cast
     * throws ClassCastException if the attribute holds another type.
     */
    public static void closeWrappedSocket(HttpContext httpContext) {

        WrappedSocket wrappedSocket = (WrappedSocket) httpContext.getAttribute("wrappedSocket");
        if (wrappedSocket != null) {
            try {
                wrappedSocket.close();
            } catch (IOException e) {
                logger.error(TAG, "IOException occurred:" + e.getMessage());
            }
        }
    }


    public static void setDebugEnabled(boolean _debugEnabled) {
        debugEnabled = _debugEnabled;
    }

    /**
     * Takes PKCS12 bytes and their password. The trust managers built from them are wrapped and
     * added to TrustStore next to whatever it already holds.
     */
    private static void installUserCertKeyStore(byte[] userAcceptedCertKeyStore, char[] userAcceptedCertKeyStorePassword) {
        //Convert inputStream to keyStore
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(userAcceptedCertKeyStore);
            // The builder yields an empty keystore of this type; load then fills it from the
            // bytes.
            KeyStore keyStoreNew = KeyStore.Builder.newInstance("PKCS12", null, new KeyStore.PasswordProtection(userAcceptedCertKeyStorePassword)).getKeyStore();
            keyStoreNew.load(inputStream, userAcceptedCertKeyStorePassword);
            //Load the keyStore into Trust Manager
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStoreNew);
            X509TrustManager x509_k = new DelegatingTrustManager(trustManagerFactory.getTrustManagers(), null);
            TrustStore.addTrustManagers(new X509TrustManager[]{x509_k});

        } catch (Exception e) {
            // Failures are ignored; the trust store is left unchanged
        }
    }


    /**
     * Returns false only when the configuration URL is null or empty. Otherwise it stores the
     * gateway server, host, port, scheme, cookie and user agent in ConnectionParams and returns
     * true. URI.create throws IllegalArgumentException on a malformed URL.
     */
    private static boolean configureSecureBrowse(Context _context, TunnelConfiguration tunnelConfiguration) {
        if (tunnelConfiguration.getUrl() != null && tunnelConfiguration.getUrl().length() != 0) {
            // Extract the AG URI
            URI uri = URI.create(tunnelConfiguration.getUrl());

            boolean cookieAccepted = ConnectionParams.update(
                    CertRetryPolicy.getGatewayServer(uri),
                    uri.getHost(),
                    CertRetryPolicy.getPort(443, uri),
                    uri.getScheme(),
                    tunnelConfiguration.getCookie(),
                    tunnelConfiguration.getUserAgent()
            );

            // This flag later decides, in startTunnel, whether the proxy is started or the
            // existing ConnectionParams are inspected instead.
            tunnelConfiguration.setCookieExpired(!cookieAccepted);


            // Sets the cert-accepted flag to false only when it was never set, so an earlier
            // answer is kept.
            if (CertAcceptanceStore.getInstance(_context).getCertAccepted() == null) {
                CertAcceptanceStore.getInstance(_context).setCertAccepted(false);
            }
            return true;
        }
        logger.error(TAG, "AG URI not set... cannot start SecureBrowse: " + tunnelConfiguration.getUrl());
        return false;
    }


    /**
     * Returns false in two cases: a SecureHub config with no URL, or an expired cookie whose
     * current params are not outdated while no proxy is running. Every other path returns true,
     * even when no proxy was started, for example when ConnectionParams.getCurrent() is null. Pins
     * are replaced on every call.
     */
    public static boolean startTunnel(Context context, String proxyId, TunnelConfiguration config) {
        setTunnelConfiguration(config);
        setDebugEnabled(config.isDebugEnabled());
        appContext = context;
        if ((config.getUserAcceptedCertKeyStore() != null) && (config.getUserAcceptedCertKeyStorePassword() != null)) {
            logger.debug(TAG, "Using userAcceptedCertKeyStore");
            installUserCertKeyStore(config.getUserAcceptedCertKeyStore(), config.getUserAcceptedCertKeyStorePassword());
        } else {
            logger.error(TAG, "User accepted Cert KeyStore and Password is null.");
        }

        //Store the provided certificates in the TrustStore
        TrustStore.addTrustManagers(CertificateProvider.getTrustManagers(context, null));

        if (config.isSecureHubTunnelConfig()) {
            //Verify whether secure browse enabled on server
            boolean secure = configureSecureBrowse(context, config);

            if (!secure) {
                logger.debug(TAG, "SecureBrowse not enabled on server");
                return false;
            } else {
                // The server check runs only when no cookie was supplied. It blocks this thread
                // until the check ends, and its result is only logged; it does not change the
                // return value.
                if (config.getCookie() == null) {
                    boolean secureBrowseEnabled = verifySecureBrowseOnServer(context, config);
                    if (!secureBrowseEnabled)
                        logger.error(TAG, "SecureBrowse not enabled on server (2)");
                }
            }

        } else {
            //Add the cookie to the connection params
            URI uri = URI.create(config.getAgAddress());
            // Non-SecureHub configs take the gateway from getAgAddress, and the cookie-accepted
            // result of the update is ignored.
            ConnectionParams.update(CertRetryPolicy.getGatewayServer(uri),
                    uri.getHost(),
                    CertRetryPolicy.getPort(443, uri),
                    uri.getScheme(),
                    config.getCookie(),
                    config.getUserAgent());
        }


        if (config.getPinnedPublicKeys() == null) {
            CertificatePinManager.getInstance().setPinnedKeys(null, false);
        } else {
            CertificatePinManager.getInstance().setPinnedKeys(config.getPinnedPublicKeys(), true);
        }

        // For SecureHub configs this flag was just set by configureSecureBrowse from the
        // ConnectionParams update.
        if (config.isCookieExpired()) {
            //Check if the connection params are still valid
            ConnectionParams cp = ConnectionParams.getCurrent();

            if (cp != null) {
                if (cp.isCookieOutdated()) {
                    logger.debug(TAG, "Cookie not updated in MITM");
                } else if (mitmProxy != null) {
                    logger.debug(TAG, "Cookie updated in MITM, proxy is already started.");
                } else {
                    logger.error(TAG, "Failed to start proxy, invalid cookie!");
                    return false;
                }
            } else {
                logger.debug(TAG, "Connection params is null");
            }

        } else {
            logger.debug(TAG, "Starting proxy");
            startProxy(context, proxyId, config);
        }
        return true;
    }

    /**
     * Looks only at the last two space-separated words. The second-to-last must be "Basic" in any
     * case, and the last must decode to text containing the current proxy token. For example, "
     * Basic abc" splits into "", "Basic", "abc" and still matches. Returns false when no proxy is
     * running, since the token is then null.
     */
    public static boolean isMitmBasicAuth(String authValue) {
        String[] split = authValue.split(" ");
        String mitmToken = getProxyToken();
        if (split.length > 1 && !TextUtils.isEmpty(mitmToken) && "Basic".equalsIgnoreCase(split[split.length - 2])) {
            return decodedContains(split[split.length - 1], mitmToken);
        }

        return false;
    }

    /**
     * Returns false when the codec yields null. Decoded bytes become text in the platform default
     * charset before the substring search.
     */
    private static boolean decodedContains(String encodedStr, String search) {
        //method expects to receive strings that are encoded and then converted to bytes
        byte[] buffer = ByteCodec.decode(encodedStr.getBytes());

        if (buffer != null) {
            return new String(buffer).contains(search);
        }
        return false;
    }

    /**
     * True only when a User-Agent header exists and contains the proxy id from CertRetryPolicy. A
     * missing header, an empty id or an id that is not found all give false.
     */
    public static boolean isValidRequest(HttpRequest httpRequest) {
        boolean result = false;

        logger.debug(TAG, "Checking is valid request...");

        Header userAgentHeader = httpRequest.getFirstHeader("User-Agent");
        if (userAgentHeader != null) {
            //If proxyId is null or empty, proxy was not initialized
            String proxyId = CertRetryPolicy.getProxyId(appContext);
            if (TextUtils.isEmpty(proxyId)) {
                logger.error(TAG, "ProxyId is null or empty. Tunnel may not be running.");
                return false;
            }

            String userAgent = userAgentHeader.getValue();
            result = (userAgent != null && userAgent.contains(proxyId));
            if (!result)
                logger.warn(TAG, "InvalidRequest: Did not find proxy id in " + userAgent);
        } else {
            logger.warn(TAG, "InvalidRequest: Did not find User Agent string = User-Agent");
        }


        return result;
    }

    public static String getProxyToken() {
        return mitmProxy != null ? mitmProxy.getProxyToken() : null;
    }

    /**
     * The only tunneled domain passed is the current gateway host; the list is empty when there
     * are no connection params. Any running task is stopped first, so mitmProxy then refers only
     * to the new one. The task runs on a new thread, and this method does not wait for it.
     */
    private static void startProxy(Context context, String proxyId, TunnelConfiguration config) {
        ArrayList<String> tunneledDomains = new ArrayList<>();
        if (ConnectionParams.getCurrent() != null) {
            tunneledDomains.add(ConnectionParams.getCurrent().getGatewayHost());
        }

        stopProxy();
        mitmProxy = new MitmProxyTask(context, proxyId, tunneledDomains, config);
        new Thread(mitmProxy).start();
    }

    /**
     * Headers that contain a comma are rewritten through stripMitmTokens, even when nothing is
     * removed. The rewritten header is appended, so header order can change. Single-value headers
     * are dropped whole only if they carry the token.
     */
    private static void cleanProxyAuthorization(HttpRequest httpRequest) {
        Header[] headers = httpRequest.getHeaders("Proxy-Authorization");
        if (headers != null) {
            for (Header header : headers) {
                if (header.getValue() != null) {
                    //If comma then the Proxy-Authorization contains the basic auth token along with other content.
                    if (header.getValue().contains(",")) {
                        httpRequest.removeHeader(header);
                        httpRequest.addHeader("Proxy-Authorization", stripMitmTokens(header));
                    } else if (isMitmBasicAuth(header.getValue())) {
                        httpRequest.removeHeader(header);
                    } else {
                        continue;
                    }

                    logger.debug(TAG, "Cleared mitmProxy content from request headers...");

                }
            }
        }
    }


    /**
     * Runs SecureBrowseChecker on a one-thread executor and waits for its Boolean with no timeout.
     * Any exception, interruption included, yields false. shutdownNow in finally releases the
     * thread on both paths.
     */
    private static boolean verifySecureBrowseOnServer(Context context, TunnelConfiguration config) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Boolean> enabledTask = executor.submit(new SecureBrowseChecker(config.getUrl(), config.getUserAgent(), context));

        boolean result = false;

        if (CertAcceptanceStore.getInstance(context).getCertAccepted() == null) {
            CertAcceptanceStore.getInstance(context).setCertAccepted(false);
        }

        try {
            result = enabledTask.get();
        } catch (Exception e) {
            logger.error(TAG, "Exception caught", e);
            result = false;
        } finally {
            executor.shutdownNow();
        }


        return result;
    }

    /**
     * Returns -1 when no proxy task exists.
     */
    public static int getProxyPort() {
        return mitmProxy != null ? mitmProxy.getPort() : -1;
    }

    /**
     * The proxy id is removed from User-Agent here, so isValidRequest fails on the same request
     * afterwards; validate first.
     */
    public static void cleanRequestHeaders(HttpRequest httpRequest) {
        //remove proxy content
        stripProxyIdFromUserAgent(httpRequest);
        cleanProxyAuthorization(httpRequest);
    }

    public static TunnelConfiguration getTunnelConfiguration() {
        return tunnelConfiguration;
    }

    /**
     * When the header equals the proxy id, it is removed. Otherwise every occurrence of the id is
     * cut out. For example, id "P1" turns "Browser P1" into "Browser ", with the trailing space
     * kept.
     */
    private static void stripProxyIdFromUserAgent(HttpRequest httpRequest) {
        Header userAgentHeader = httpRequest.getFirstHeader("User-Agent");
        if (userAgentHeader != null) {
            String proxyIdStr = CertRetryPolicy.getProxyId(appContext);
            String userAgent = userAgentHeader.getValue();

            //if proxyIdStr is same as the userAgent, fully remove the header
            if (!TextUtils.isEmpty(proxyIdStr) && proxyIdStr.equals(userAgent)) {
                httpRequest.removeHeader(userAgentHeader);
            } else if (!TextUtils.isEmpty(proxyIdStr) && userAgent.contains(proxyIdStr)) {
                //Otherwise, just strip the proxyId out of userAgent
                String cleanedUserAgentStr = userAgent.replace(proxyIdStr, "");
                httpRequest.setHeader("User-Agent", cleanedUserAgentStr);
            }
        }
    }

    public static Pair<String, String> getProxyCredentials() {
        return proxyCredentials;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isProxyRunning() {
        // Returns false when no task exists; otherwise the task reports its own state.
        return mitmProxy != null ? mitmProxy.isRunning() : false;
    }

    /**
     * Determines whether or not the targetHost should be tunneled or not.  If an exception occurs, or no valid
     * tunnel configuration is available, this method returns false.
     *
     * @param aContext Used to access the TunnelConfigStore.
     * @param targetHost The host the user is trying to access.
     * @return True if the targetHost should be tunneled, false otherwise.
     */
    @Keep
    public static boolean willHostnameTunnel(Context aContext, String targetHost) {
        // The timing feeds only the debug log.
        long startTime = System.currentTimeMillis();
        boolean willTunnel = false;
        try {
            // A lazily loaded configuration is cached in the static field, so
            // getTunnelConfiguration returns it until setTunnelConfiguration or startTunnel
            // replaces it.
            if (tunnelConfiguration == null) {
                tunnelConfiguration = TunnelConfigStore.getInstance(aContext).getTunnelConfiguration();
            }

            if (tunnelConfiguration != null && tunnelConfiguration.getSplitTunnelRules() != null) {
                willTunnel = tunnelConfiguration.getSplitTunnelRules().shouldTunnel(targetHost);
            } else {
                logger.warn(TAG, "Invalid tunnel configuration...");
            }
        } catch (Exception e) {
            logger.error(TAG, "Exception occurred while calling willHostnameTunnel()");
        }

        long timeElapsedMilliSeconds = System.currentTimeMillis() - startTime;
        logger.debug(TAG, "willHostnameTunnel() = " + willTunnel + ", Time taken = " + timeElapsedMilliSeconds + " ms");

        return willTunnel;
    }

}
