package com.pelvaro.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.helper.TunnelConfigStore;
import com.pelvaro.mvpn.helper.TunnelState2;
import com.pelvaro.mvpn.mitm.GatewayParams;
import com.pelvaro.mvpn.mitm.ProxyServer;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.standin.gateway.GatewayStandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The tunnel jobs against the stand-in gateway, with the tunnel configuration the app builds from
 * the management app's settings (the stand-in's gateway entry "localhost:<port>", its pin and
 * accepted certificate): the app starts the tunnel (V1), its URL connections, OkHttp calls and
 * web view loads reach a local origin through the MITM proxy and the gateway (V2, V3), a pin that
 * does not match the gateway's key stops them, and an expired gateway session reaches the app's
 * expiry handler.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelJobsTest {
    private Application app;
    private GatewayStandIn gateway;
    private HttpServer origin;
    private final AtomicInteger originHits = new AtomicInteger();

    static class Recorder implements TunnelInitializer.Callback {
        final AtomicInteger established = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        final AtomicInteger expired = new AtomicInteger();

        @Override public void onTunnelEstablished() { established.incrementAndGet(); }
        @Override public void onFailure() { failed.incrementAndGet(); }
        @Override public void onSessionExpired() { expired.incrementAndGet(); }
    }

    /**
     * A configuration that carries the gateway session's cookie: the older proxy takes its session
     * only from there, and the management app's configuration has none to give.
     */
    static class SignedOnTunnelConfiguration extends TunnelConfiguration {
        SignedOnTunnelConfiguration(JSONObject settings) {
            readJSONObject(settings);
        }

        @Override public boolean isSecureHubTunnelConfig() { return true; }
        @Override public void resetConfig() { }
        @Override public TunnelConfiguration refreshTunnelConfiguration(Context context) { return this; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            originHits.incrementAndGet();
            byte[] body = ("origin " + exchange.getRequestMethod() + " " + exchange.getRequestURI())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        origin.start();
        gateway = new GatewayStandIn("session-1");
        SdkTestState.reset();
        SdkTestState.trustManagementApp();
    }

    /** The gateway's public key as a pin: Base64 of its encoded form. */
    public static String gatewayPin(GatewayStandIn gateway) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new ByteArrayInputStream(gateway.trustStore("trust".toCharArray())), "trust".toCharArray());
        return Base64.encodeToString(trust.getCertificate("gateway").getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * The management app's settings for this app: tunnelled web SSO through the stand-in gateway
     * (an entry with its port), the SDK mode, a pin for the gateway's host and the gateway
     * certificate the user accepted.
     */
    public static void manage(Context context, GatewayStandIn gateway, String vpnSdkMode, String pin) throws Exception {
        SdkTestState.writeManagementSettings(context, new JSONObject()
                .put("appResourceId", "42")
                .put("policies", new JSONObject().put("MamSdkMvpnNetworkAccess", "MvpnNetworkAccessTunneledWebSSO"))
                .put("clientProperties", new JSONObject().put("VpnSdkMode", vpnSdkMode))
                .put("agFqdn", new JSONArray().put("localhost:" + gateway.getPort()))
                .put("pinnedPublicKeys", new JSONObject().put("localhost", pin))
                .put("userAcceptedCertKeyStore", Base64.encodeToString(gateway.trustStore("trust".toCharArray()), Base64.NO_WRAP))
                .put("userAcceptedCertKeyStorePassword", "trust").toString());
    }

    /** The settings of a configuration that already holds the gateway's session cookie. */
    private JSONObject signedOnSettings(String vpnSdkMode) throws Exception {
        return new JSONObject()
                .put("mvpnNetworkAccess", "MvpnNetworkAccessTunneledWebSSO")
                .put("vpnSdkMode", vpnSdkMode)
                .put("url", gateway.getUrl())
                .put("agHost", "localhost")
                .put("userAcceptedCertKeyStore", Base64.encodeToString(gateway.trustStore("trust".toCharArray()), Base64.NO_WRAP))
                .put("userAcceptedCertKeyStorePassword", "trust")
                .put("cookie", gateway.getSessionCookie());
    }

    private void manage(String vpnSdkMode) throws Exception {
        manage(app, gateway, vpnSdkMode, gatewayPin(gateway));
    }

    @After
    public void tearDown() throws IOException {
        ProxyServer.stop();
        Helper.stopProxy();
        TunnelState2.setMvpnProxy(null);
        SdkTestState.untrustManagementApp();
        gateway.close();
        origin.stop(0);
    }

    private void awaitMain(AtomicInteger... counters) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (AtomicInteger counter : counters) {
                if (counter.get() > 0) {
                    return;
                }
            }
            Thread.sleep(25);
        }
    }

    private TunnelInitializer startTunnel(Recorder recorder) throws InterruptedException {
        TunnelInitializer initializer = new TunnelInitializer(app, recorder);
        initializer.tunnel();
        awaitMain(recorder.established, recorder.failed);
        return initializer;
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    private String originUrl(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    @Test
    public void startTunnel_reachesTheGatewayOnThePortOfItsEntryAndListens() throws Exception {
        manage("APACHE_HTTP");
        Recorder recorder = new Recorder();
        TunnelInitializer initializer = startTunnel(recorder);

        assertEquals(1, recorder.established.get());
        assertEquals(TunnelInitializer.TunnelState.TUNNELLED, initializer.getTunnelState());
        assertEquals(gateway.getPort(), GatewayParams.getInstance().getGatewayUri().getPort());
        assertTrue(ProxyServer.getPort() > 0);
        assertNotNull(TunnelState2.getMvpnProxy());
    }

    @Test
    public void tunnelledClients_reachTheOriginThroughTheGateway() throws Exception {
        manage("APACHE_HTTP");
        startTunnel(new Recorder());

        URLConnection connection = new TunnelledUrlConnection(app, new URL(originUrl("/url?x=1"))).openConnection();
        assertEquals("origin GET /url?x=1", read(connection.getInputStream()));

        OkHttpClient client = new TunnelledOkHttpClient(app, new OkHttpClient()).openConnection();
        assertEquals("origin GET /okhttp", client.newCall(new Request.Builder().url(originUrl("/okhttp")).build())
                .execute().body().string());

        TunnelledWebView webView = new TunnelledWebView(app);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(originUrl("/page"));
        WebResourceResponse response = shadowOf((WebView) webView).getWebViewClient()
                .shouldInterceptRequest(webView, getRequest(originUrl("/page")));
        assertEquals("origin GET /page", read(response.getData()));
        assertEquals(3, originHits.get());
    }

    @Test
    public void pinThatIsNotTheGatewaysKey_stopsTheTunnelledRequest() throws Exception {
        manage(app, gateway, "APACHE_HTTP", Base64.encodeToString("another server's key".getBytes(), Base64.NO_WRAP));
        // As the browser's background checks do: the request starts the tunnel and waits for it.
        URL pinned = new URL(originUrl("/pinned"));
        AtomicReference<Object> connection = new AtomicReference<>("no answer");
        Thread request = new Thread(() -> connection.set(new TunnelledUrlConnection(app, pinned).openConnection()));
        request.start();
        for (int i = 0; i < 1200 && request.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertNull(connection.get());
        assertNull(TunnelState2.getMvpnProxy());
        assertEquals(0, originHits.get());
    }

    @Test
    public void expiredGatewaySession_reachesTheSessionExpiryHandler() throws Exception {
        manage("APACHE_HTTP");
        Recorder recorder = new Recorder();
        startTunnel(recorder);
        gateway.expireSession();

        URLConnection connection = new TunnelledUrlConnection(app, new URL(originUrl("/late"))).openConnection();
        try {
            // The gateway refuses the stale session; stopping the proxy ends the exchange.
            ((java.net.HttpURLConnection) connection).getResponseCode();
        } catch (IOException expected) {
            // the proxy is stopped
        }
        awaitMain(recorder.expired);

        assertEquals(1, recorder.expired.get());
        assertTrue(GatewayParams.getInstance().isLoginInProgress());
        assertEquals(null, TunnelState2.getMvpnProxy());
        assertTrue(ProxyServer.isClosed());
        assertEquals(0, originHits.get());
    }

    @Test
    public void nativeMode_startsTheOlderProxyWhichRelaysThroughTheGateway() throws Exception {
        TunnelConfigStore.getInstance(app).setTunnelConfiguration(new SignedOnTunnelConfiguration(signedOnSettings("ANDROID_NATIVE")));
        Recorder recorder = new Recorder();
        startTunnel(recorder);

        assertEquals(1, recorder.established.get());
        assertTrue(ProxyServer.isClosed());
        URLConnection connection = new TunnelledUrlConnection(app, new URL(originUrl("/native"))).openConnection();
        assertEquals("origin GET /native", read(connection.getInputStream()));
    }

    @Test
    public void fipsStartWithoutTheNativeLibrary_failsAgainWhenRetried() throws Exception {
        TunnelConfigStore.getInstance(app).setTunnelConfiguration(new SignedOnTunnelConfiguration(signedOnSettings("APACHE_HTTP")
                .put("fipsMode", true)));
        Recorder first = new Recorder();
        startTunnel(first);
        // A proxy reported as started here would listen with nothing accepting its connections.
        Recorder retry = new Recorder();
        startTunnel(retry);

        assertEquals(1, first.failed.get());
        assertEquals(1, retry.failed.get());
        assertEquals(0, retry.established.get());
        assertNull(TunnelState2.getMvpnProxy());
    }

    private static WebResourceRequest getRequest(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
