/*
 * Checks the app's state, picks the proxy stack that fits the configured SDK mode, starts it off
 * the calling thread, and reports the outcome as a START_TUNNEL event. Once a proxy is registered
 * in TunnelState2, the connection helpers read it through requireProxy and send traffic through
 * it, using the proxy id both as the Basic proxy credential and as a user-agent suffix. Each
 * helper throws NetworkTunnelNotStartedException while no proxy is registered. The web view client
 * sends GET loads through createURLConnection and falls back to the wrapped client's own loading
 * when that fails.
 */
package com.pelvaro.mvpn.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Messenger;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.TunnelledWebViewClient;
import com.pelvaro.mvpn.event.EventDispatcher;
import com.pelvaro.mvpn.event.EventType;
import com.pelvaro.mvpn.event.SessionEvent;
import com.pelvaro.mvpn.exception.ClientConfigurationException;
import com.pelvaro.mvpn.exception.MvpnException;
import com.pelvaro.mvpn.exception.NetworkTunnelNotStartedException;
import com.pelvaro.mvpn.helper.HelperLogger;
import com.pelvaro.mvpn.helper.MvpnProxy;
import com.pelvaro.mvpn.helper.TunnelConfigStore;
import com.pelvaro.mvpn.helper.TunnelState2;
import com.pelvaro.mvpn.mitm.ProxyHelper;
import com.pelvaro.mvpn.mitm.ProxyServer;
import com.pelvaro.mvpn.tunnel.TunnelSockets;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;

/**
 * The micro-VPN's API: starts the local proxy stack the SDK mode calls for (the MITM proxy of
 * mitm/ in APACHE_HTTP mode, the older proxy of MAM/Android/AuthSSO/proxy otherwise), reports the
 * result to the caller's Messenger, and routes URL connections, OkHttp clients and web views
 * through the running proxy.
 */
public class MicroVPNSDK {
    private static final String TAG = "MVPN-SDK";
    /**
     * isSDKMode treats the app as wrapped whenever this class can be loaded.
     */
    private static final String WRAPPED_APP_CLASS = "com.pelvaro.MAM.Android.ManagedApp.CtxManagedApplication";

    private MicroVPNSDK() {
    }

    /**
     * The context is not consulted; only a proxy registered in TunnelState2 counts as running.
     */
    public static boolean isNetworkTunnelRunning(Context context) {
        return TunnelState2.getMvpnProxy() != null;
    }

    /** The network access policy is "Tunneled - Web SSO". */
    public static boolean isWebSSOEnabled(Context context) {
        TunnelConfiguration configuration = TunnelConfigStore.getInstance(context).getTunnelConfiguration();
        return configuration != null && configuration.mvpnNetworkAccess
                == PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessTunneledWebSSO;
    }

    /** The app is managed through the SDK, not wrapped (legacy management). */
    public static boolean isSDKMode(Context context) {
        try {
            Class.forName(WRAPPED_APP_CLASS);
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    public static void startTunnel(Activity activity, Messenger messenger) {
        startTunnel((Context) activity, messenger);
    }

    /**
     * Answers at once when the tunnel cannot or need not start; otherwise starts the proxy stack
     * on a background thread. Either way the result reaches the messenger as a START_TUNNEL event.
     */
    public static void startTunnel(Context context, Messenger messenger) {
        // The application context outlives the caller, so the background thread holds no activity.
        final Context appContext = context.getApplicationContext();
        // Stored before any check, so it is in place both for an immediate refusal and for the
        // later background result.
        TunnelState2.setMessenger(messenger);
        final TunnelConfiguration configuration = TunnelConfigStore.getInstance(appContext).getTunnelConfiguration();
        // The checks run in this order and the first that fails decides the code; a wrapped app
        // with no configuration, for example, reports FOUND_LEGACY_MODE.
        ResponseStatusCode refusal = null;
        if (!isSDKMode(appContext)) {
            refusal = ResponseStatusCode.FOUND_LEGACY_MODE;
        } else if (configuration == null) {
            refusal = ResponseStatusCode.FOUND_NON_MANAGED_APP;
        } else if (!isWebSSOEnabled(appContext)) {
            refusal = ResponseStatusCode.FOUND_NON_WEBSSO_MODE;
        } else if (!isNetworkConnected(appContext)) {
            refusal = ResponseStatusCode.NO_NETWORK_CONNECTION;
        } else if (isNetworkTunnelRunning(appContext)) {
            refusal = ResponseStatusCode.TUNNEL_ALREADY_RUNNING;
        }
        if (refusal != null) {
            HelperLogger.logger.info("Tunnel not started: " + refusal);
            EventDispatcher.dispatchEvent2(EventType.START_TUNNEL,
                    new SessionEvent(appContext, TunnelState2.getTunnelState(), refusal));
            return;
        }
        // The proxy stacks start on their own thread; this method returns before the result is
        // known.
        new Thread(() -> startProxyStack(appContext, configuration), "mvpn-start-tunnel").start();
    }

    private static void startProxyStack(Context context, TunnelConfiguration configuration) {
        String proxyId = newProxyId();
        // A configuration without a mode gets the MITM proxy stack, and the chosen mode is
        // recorded before either stack starts.
        VpnSdkMode mode = configuration.getVpnSdkMode() != null ? configuration.getVpnSdkMode() : VpnSdkMode.APACHE_HTTP;
        TunnelState2.setVpnSdkMode(mode);
        boolean started = false;
        // Stays -1 if the start throws, which later counts as not listening.
        int port = -1;
        try {
            if (mode == VpnSdkMode.APACHE_HTTP) {
                started = ProxyHelper.initProxy(context, proxyId, configuration);
                port = ProxyServer.getPort();
            } else {
                started = Helper.startTunnel(context, proxyId, configuration);
                port = Helper.getProxyPort();
            }
        } catch (Throwable t) {
            // e.g. FIPS mode without the native TLS library
            HelperLogger.instance.error(TAG, "Tunnel start failed: " + t);
        }
        // A stack that reports success but no positive port, for example port 0, is still reported
        // as START_TUNNEL_FAILED.
        boolean listening = started && port > 0;
        TunnelState state = TunnelState.builder().id(System.currentTimeMillis()).proxyId(proxyId).proxyPort(port)
                .mitmSocketListening(listening).nsgCookieExpired(configuration.isCookieExpired()).build();
        // A failed start sends HelperLogger's default state instead of the one just built.
        EventDispatcher.dispatchEvent2(EventType.START_TUNNEL, new SessionEvent(context, listening ? state
                : HelperLogger.getDefaultState(), listening ? ResponseStatusCode.START_TUNNEL_SUCCESS
                : ResponseStatusCode.START_TUNNEL_FAILED));
    }

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) citrix.android.content.Context.getSystemService(context,
                Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both count as disconnected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private static String newProxyId() {
        // Twelve bytes encode to exactly 16 URL-safe Base64 characters with no padding, so the id
        // is "MVPN-" plus 16 characters.
        byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        return "MVPN-" + Base64.encodeToString(random, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static MvpnProxy requireProxy() throws NetworkTunnelNotStartedException {
        MvpnProxy proxy = TunnelState2.getMvpnProxy();
        if (proxy == null) {
            throw new NetworkTunnelNotStartedException("The network tunnel is not running");
        }
        return proxy;
    }

    private static String proxyAuthorization(MvpnProxy proxy) {
        // The proxy id is the user name and the password is empty, so the encoded text is the id
        // followed by ":".
        return "Basic " + Base64.encodeToString((proxy.getProxyId() + ":").getBytes(), Base64.NO_WRAP);
    }

    /**
     * A connection for the URL through the proxy, presenting the proxy id; an https connection
     * trusts the proxy's certificate, which stands in for the host.
     */
    public static URLConnection createURLConnection(Context context, URL url)
            throws ClientConfigurationException, NetworkTunnelNotStartedException {
        // The proxy is checked first, so with neither a proxy nor a configuration the caller gets
        // NetworkTunnelNotStartedException.
        MvpnProxy proxy = requireProxy();
        if (TunnelConfigStore.getInstance(context).getTunnelConfiguration() == null) {
            throw new ClientConfigurationException("No tunnel configuration");
        }
        try {
            URLConnection connection = url.openConnection(proxy.toProxy());
            connection.setRequestProperty("Proxy-Authorization", proxyAuthorization(proxy));
            String agent = System.getProperty("http.agent");
            // With "http.agent" set to "Agent/1.0", the header becomes "Agent/1.0 " plus the proxy
            // id; without it, the header is just the id.
            connection.setRequestProperty("User-Agent", (agent != null ? agent + " " : "") + proxy.getProxyId());
            // Only https connections get the proxy's socket factory and host name check; plain
            // http goes to the proxy as is.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(TunnelSockets.getProxyClientSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(TunnelSockets.getProxyHostnameVerifier());
            }
            return connection;
        } catch (Exception e) {
            // Any failure while opening or setting up is rethrown as ClientConfigurationException
            // carrying only the message.
            throw new ClientConfigurationException("Cannot open a tunnelled connection: " + e.getMessage());
        }
    }

    /** A copy of the okhttp3 client that goes through the proxy. */
    public static Object enableOkHttpClientObjectForNetworkTunnel(Context context, Object client) throws MvpnException {
        // A client that is not an OkHttpClient fails the cast inside the try and surfaces as
        // ClientConfigurationException.
        MvpnProxy proxy = requireProxy();
        String authorization = proxyAuthorization(proxy);
        try {
            // The authenticator answers proxy challenges, and the network interceptor sets the
            // same header on each request that passes through it, so requests carry the credential
            // before any challenge.
            return ((OkHttpClient) client).newBuilder()
                    .proxy(proxy.toProxy())
                    .proxyAuthenticator((route, response) -> response.request().newBuilder()
                            .header("Proxy-Authorization", authorization).build())
                    .addNetworkInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Proxy-Authorization", authorization).build()))
                    .sslSocketFactory(TunnelSockets.getProxyClientSocketFactory(), TunnelSockets.getProxyClientTrustManager())
                    .hostnameVerifier(TunnelSockets.getProxyHostnameVerifier())
                    .build();
        } catch (Exception e) {
            throw new ClientConfigurationException("Cannot tunnel the OkHttp client: " + e.getMessage());
        }
    }

    public static void enableWebViewObjectForNetworkTunnel(Context context, WebView webView) throws MvpnException {
        // A plain WebViewClient stands behind the tunnelling client when the caller gives none.
        enableWebViewObjectForNetworkTunnel(context, webView, new WebViewClient());
    }

    /**
     * Adds the proxy id to the web view's user agent and gives it a client that loads its GET
     * requests through the tunnel, passing every other callback to webViewClient.
     */
    public static void enableWebViewObjectForNetworkTunnel(Context context, WebView webView, WebViewClient webViewClient)
            throws MvpnException {
        MvpnProxy proxy = requireProxy();
        String agent = webView.getSettings().getUserAgentString();
        // Skipping an agent that already holds the id keeps repeated calls from appending it
        // twice.
        if (agent == null || !agent.contains(proxy.getProxyId())) {
            citrix.android.webkit.WebSettings.setUserAgentString(webView.getSettings(),
                    (agent != null ? agent + " " : "") + proxy.getProxyId());
        }
        citrix.android.webkit.WebView.setWebViewClient(webView, new TunnelWebViewClient(context.getApplicationContext(), webViewClient));
    }

    /**
     * Non-intercepted requests and failed tunnelled loads go to the superclass, built on the
     * caller's client.
     */
    private static class TunnelWebViewClient extends TunnelledWebViewClient {
        private final Context context;

        TunnelWebViewClient(Context context, WebViewClient wrapped) {
            super(wrapped);
            this.context = context;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme();
            // Only GET requests on http or https are tunnelled; any other method or scheme is left
            // to the wrapped client.
            if (!"GET".equalsIgnoreCase(request.getMethod()) || !("http".equals(scheme) || "https".equals(scheme))) {
                return super.shouldInterceptRequest(webView, request);
            }
            try {
                // Throws MvpnException once the tunnel has stopped, which drops to the direct load
                // below.
                HttpURLConnection connection = (HttpURLConnection) createURLConnection(context, new URL(request.getUrl().toString()));
                // Copies the web view's own request headers, replacing any of the same name set by
                // createURLConnection.
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int code = connection.getResponseCode();
                Map<String, String> headers = new HashMap<>();
                // The null key holds the status line and is skipped; a header with several values
                // keeps only its first.
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if (field.getKey() != null && !field.getValue().isEmpty()) {
                        headers.put(field.getKey(), field.getValue().get(0));
                    }
                }
                String contentType = connection.getContentType() != null ? connection.getContentType() : "application/octet-stream";
                // "text/html; charset=UTF-8" yields mime type "text/html" and, from the text after
                // "charset=", encoding "UTF-8"; without "charset=" the encoding is null.
                String mimeType = contentType.split(";")[0].trim();
                String encoding = contentType.contains("charset=") ? contentType.substring(contentType.indexOf("charset=") + 8).trim() : null;
                String reason = connection.getResponseMessage() != null && !connection.getResponseMessage().isEmpty()
                        ? connection.getResponseMessage() : "Status " + code;
                // For codes of 400 and up getInputStream throws, so the body comes from the error
                // stream.
                return new WebResourceResponse(mimeType, encoding, code, reason, headers,
                        code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            } catch (MvpnException | IOException e) {
                HelperLogger.instance.error(TAG, "Tunnelled load failed, loading directly: " + e.getMessage());
                return super.shouldInterceptRequest(webView, request);
            }
        }
    }
}
