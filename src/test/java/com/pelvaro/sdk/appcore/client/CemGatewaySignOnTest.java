package com.pelvaro.sdk.appcore.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.pelvaro.authmanagerlite.AmlTestHost;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.standin.gateway.EnrolmentService;
import com.pelvaro.standin.gateway.GatewaySignOn;
import com.pelvaro.standin.gateway.GatewayStandIn;
import com.pelvaro.standin.keystore.FakeAndroidKeyStore;
import com.pelvaro.standin.store.StoreStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Gateway sign-on through the enrolment client, started as MobileBrowserApplication starts it: MamSdk picks
 * CemMamClient for the enrolment server named in its arguments, the device enrols (MAMServices,
 * against the enrolment stand-in, with a token from the token library, which signs the user in at
 * the store stand-in), and the client signs on to the gateway it was given (GatewayAuthenticator:
 * probe, login with the gateway token it gets from the store that the gateway's root names,
 * setclient, /cfg). The gateway stand-in holds one concurrent-user licence and takes the store's
 * tokens only.
 */
@RunWith(RobolectricTestRunner.class)
public class CemGatewaySignOnTest {
    private static StoreStandInServer store;
    /**
     * Where Android records the activities the token library starts: it keeps the application it
     * was started with (the first test's) for the whole process.
     */
    private static Instrumentation libraryInstrumentation;
    private Application app;
    private GatewayStandIn gateway;
    private EnrolmentService enrolment;
    private CemMamClient client;

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
        FakeAndroidKeyStore.install();
        AmlTestHost.appCallsItsTokenProvider();
        if (store == null) {
            store = new StoreStandInServer(0);
            store.start();
            libraryInstrumentation = ShadowInstrumentation.getInstrumentation();
        }
        String storeUrl = store.baseUrl() + "/store/acme";
        gateway = new GatewayStandIn("relay-before-sign-on");
        GatewaySignOn signOn = new GatewaySignOn(gateway, 1, 1, -1);
        signOn.takeStoreTokens(storeUrl);
        enrolment = new EnrolmentService(gateway, signOn, storeUrl, "example-domain");
        trustGatewayAndStore();

        MamSdkArgs args = new MamSdkArgs();
        args.cemServerFQDN = "localhost:" + gateway.getPort();
        MamSdk.getInstance(app, args);
        client = (CemMamClient) CemMamClient.getInstance(app, null, null);
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
        SdkTestState.reset();
    }

    /** The JDK's connections and the token library's (which reads the trust store file) trust both servers. */
    private void trustGatewayAndStore() throws Exception {
        char[] password = "test".toCharArray();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new ByteArrayInputStream(gateway.trustStore(password)), password);
        KeyStore storeIdentity = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.getKeyStoreFile())) {
            storeIdentity.load(in, StoreStandInServer.STORE_PASSWORD);
        }
        trust.setCertificateEntry("store", storeIdentity.getCertificate(storeIdentity.aliases().nextElement()));
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static class Outcome implements MamSdkCallback {
        volatile MamSdkResults results;

        @Override
        public void onSuccess(MamSdkResults results) {
            this.results = results;
        }

        @Override
        public void onFailure(MamSdkResults results) {
            this.results = results;
        }
    }

    /** The next activity the token library or the activities it started asked Android to start. */
    private Intent nextStarted() {
        Intent intent = AmlTestHost.nextStartedActivity(libraryInstrumentation);
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the outcome arrives, starting the activities the token library
     * asks for as Android would; on its sign-in page the user signs in.
     */
    private MamSdkResults await(Outcome outcome) throws Exception {
        Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        long end = System.currentTimeMillis() + 30_000;
        while (outcome.results == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = nextStarted();
            if (intent == null) {
                Thread.sleep(20);
            } else if (started.containsKey(intent.getComponent().getClassName())) {
                started.get(intent.getComponent().getClassName()).newIntent(intent).resume();
            } else {
                ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                started.put(intent.getComponent().getClassName(), activity);
                WebView page = activity.get().findViewById(com.pelvaro.authmanagerlite.R.id.webView);
                if (page != null) {
                    AmlTestHost.signIn(page);
                }
            }
        }
        assertTrue("no outcome", outcome.results != null);
        return outcome.results;
    }

    private static HttpURLConnection post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private void enrol() throws Exception {
        Outcome outcome = new Outcome();
        client.enroll(app, null, "device-token", outcome);
        assertNull(await(outcome).mamSdkException);
    }

    private MamSdkResults signOn() throws Exception {
        Outcome outcome = new Outcome();
        assertNull(client.authenticateToGateway(app, outcome));
        return await(outcome);
    }

    private static String failure(MamSdkResults results) {
        return results.mamSdkException == null ? "SUCCESS" : results.mamSdkException.getMessage();
    }

    @Test
    public void signOnOpensTheSessionAndStoresItForTheTunnel() throws Exception {
        enrol();

        MamSdkResults results = signOn();

        assertEquals("SUCCESS", failure(results));
        assertEquals(gateway.getSessionCookie(), "NSC_AAAC=" + results.aaacCookie);
        TunnelConfiguration tunnel = client.getTunnelConfiguration(app);
        assertEquals(gateway.getUrl(), tunnel.getUrl());
        assertEquals(results.aaacCookie, tunnel.getCookie());
    }

    @Test
    public void tokenTheStoreNoLongerHoldsIsInvalidCredentials() throws Exception {
        enrol();
        MamSdkResults first = signOn();
        // The store drops the gateway token the client holds.
        assertEquals(200, post(store.baseUrl() + "/store/acme/auth/destroytoken",
                "<destroytoken><token>" + first.gatewayAuthToken + "</token></destroytoken>").getResponseCode());

        assertEquals("ERROR_INVALID_CREDENTIALS", failure(signOn()));
        assertEquals("NSC_AAAC=" + first.aaacCookie, gateway.getSessionCookie());
    }

    @Test
    public void secondSignOnBeyondTheLicencesIsRefused() throws Exception {
        enrol();
        assertEquals("SUCCESS", failure(signOn()));

        assertEquals("ERROR_LICENSE_EXCEEDED", failure(signOn()));
    }

    @Test
    public void ldapSingleSignOnTakesTheSessionTheEnrolmentServiceOpened() throws Exception {
        enrolment.setClientProperty("MWE.OnPrem.Gateway.LDAP.SSO", "on");
        enrol();

        MamSdkResults results = signOn();

        assertEquals("SUCCESS", failure(results));
        assertEquals(gateway.getSessionCookie(), "NSC_AAAC=" + results.aaacCookie);
        assertEquals(results.aaacCookie, client.getTunnelConfiguration(app).getCookie());
    }
}
