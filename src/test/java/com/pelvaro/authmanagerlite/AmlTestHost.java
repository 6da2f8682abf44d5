package com.pelvaro.authmanagerlite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;
import com.pelvaro.standin.keystore.FakeAndroidKeyStore;
import com.pelvaro.standin.store.StoreStandInServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * Starts the library once, as the MAM SDK does (AMLModule.init with the host's IAMLClientDependency), against the
 * store stand-in. The library keeps its state in process-wide objects, so every test shares this one start.
 */
public final class AmlTestHost implements IAMLClientDependency {
    public static final String OIDC_REDIRECT = "ctxswoidc://oidc-longlivedtoken/login";
    public static StoreStandInServer server;
    /** The application the library was started with; it keeps using it for the rest of the process. */
    public static android.app.Application app;
    /** Where Android records the activities the library starts from that application. */
    private static android.app.Instrumentation instrumentation;
    private static AmlTestHost host;

    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<String> loggedOut = new CopyOnWriteArrayList<>();
    /** Stores whose host has an OIDC configuration. */
    public final List<String> oidcStores = new CopyOnWriteArrayList<>();

    public static synchronized AmlTestHost start() throws Exception {
        if (host == null) {
            server = new StoreStandInServer(0);
            server.start();
            System.setProperty("javax.net.ssl.trustStore", server.getKeyStoreFile().getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            FakeAndroidKeyStore.install();
            host = new AmlTestHost();
            app = RuntimeEnvironment.getApplication();
            instrumentation = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
            AMLModule.init(app, host);
        }
        appCallsItsTokenProvider();
        server.setTokenLifetimeSeconds(3600);
        host.events.clear();
        return host;
    }

    /** In one process Android reports the app itself as the caller of its own provider; Robolectric reports none. */
    public static void appCallsItsTokenProvider() {
        String self = RuntimeEnvironment.getApplication().getPackageName();
        android.content.ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(self + ".tokenprovider");
        shadowOf(client.getLocalContentProvider()).setCallingPackage(self);
        client.close();
    }

    /** The next activity the library asked to start from its application (Robolectric keeps that list to itself). */
    public static android.content.Intent nextStartedActivity() {
        return nextStartedActivity(instrumentation);
    }

    /** The next activity asked to start from the application whose instrumentation this is. */
    public static android.content.Intent nextStartedActivity(android.app.Instrumentation from) {
        try {
            java.lang.reflect.Method next = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivity");
            next.setAccessible(true);
            return (android.content.Intent) next.invoke(shadowOf(from));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user signs in on the page the library's web view shows; the provider sends the web view on to the app's
     * redirect address with the code.
     */
    public static void signIn(WebView webView) throws IOException {
        String signInUrl = shadowOf(webView).getLastLoadedUrl();
        String page = new String(new URL(signInUrl).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Sign in"));
        StringBuilder form = new StringBuilder("username=user1&password=password1");
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(
                    hidden.group(2).replace("&quot;", "\"").replace("&amp;", "&"), StandardCharsets.UTF_8));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(signInUrl.split("\\?")[0]).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        String redirect = post.getHeaderField("Location");
        assertTrue(redirect, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
    }

    public static String store(String name) {
        return server.baseUrl() + "/store/" + name;
    }

    /** Runs the main looper until the condition holds (callbacks arrive on the main thread). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public IHttpAMLCookieJarProvider getOkHttpCookieJarProvider() {
        return null;
    }

    @Override
    public String getUserAgent() {
        return null;
    }

    @Override
    public void onEvent(String eventName) {
        events.add(eventName);
    }

    @Override
    public OIDCConfiguration getOIDCConfiguration(String storeUrl) {
        if (!oidcStores.contains(storeUrl)) return null;
        return new OIDCConfiguration("aml-test-client", OIDC_REDIRECT,
                server.baseUrl() + "/oidc/.well-known/openid-configuration", "offline_access");
    }

    @Override
    public void onLoggedOut(String storeUrl) {
        loggedOut.add(storeUrl);
    }

    @Override
    public Boolean leverageWebViewForAuthLogin() {
        return false;
    }

    @Override
    public String getActiveStoreUrl() {
        return null;
    }

    @Override
    public OkHttpClient.Builder getOkHttpClientBuilder() {
        return null;
    }
}
