package com.pelvaro.sdk.appcore.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.standin.gateway.EnrolmentService;
import com.pelvaro.standin.gateway.GatewaySignOn;
import com.pelvaro.standin.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * S4 through the enrolment client: MamSdk picks CemMamClient for the enrolment server named in its
 * arguments, the device enrols (MAMServices, against the enrolment stand-in), and the client signs
 * on to the gateway it was given (GatewayAuthenticator: probe, login with the gateway token,
 * setclient, /cfg). The gateway stand-in holds one concurrent-user licence and accepts tokens only.
 */
@RunWith(RobolectricTestRunner.class)
public class CemGatewaySignOnTest {
    private Application app;
    private GatewayStandIn gateway;
    private EnrolmentService enrolment;
    private CemMamClient client;

    @Before
    public void setUp() throws Exception {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
        // The session cookie before any sign-on; the refused-token test expects this value to
        // remain afterwards.
        gateway = new GatewayStandIn("relay-before-sign-on");
        GatewaySignOn signOn = new GatewaySignOn(gateway, 1, 1, -1);
        signOn.acceptToken("gateway-token-alice", "alice");
        signOn.acceptToken("gateway-token-bob", "bob");
        // Enrolment accepts only alice's MAM token, while the gateway sign-on accepts gateway
        // tokens for both alice and bob.
        enrolment = new EnrolmentService(gateway, signOn, "https://store.example.com/Citrix/Store", "example-domain");
        enrolment.acceptToken("mam-token-alice", "alice");
        trustGateway();

        MamSdkArgs args = new MamSdkArgs();
        // Host and port only, with no scheme.
        args.cemServerFQDN = "localhost:" + gateway.getPort();
        MamSdk.getInstance(app, args);
        // The cast throws ClassCastException if MamSdk picked a different client for these
        // arguments.
        client = (CemMamClient) CemMamClient.getInstance(app, null, null);
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
        SdkTestState.reset();
    }

    private void trustGateway() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(new ByteArrayInputStream(gateway.trustStore("test".toCharArray())), "test".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Enrols with the token the client's auth challenge would have got for the user. */
    private void enrol(String mamToken) {
        // The token travels as the data object of a response with no exception set. Enrolment must
        // come back without a MAMServices exception.
        MAMServicesResponse authenticated = new MAMServicesResponse(null);
        authenticated.setDataObject(mamToken);
        assertNull(client.requestEnrollment(authenticated).getMamServicesException());
    }

    /** The gateway token an earlier sign-on left with the client. */
    private void holdGatewayToken(String token) throws Exception {
        // Writing the field directly stands in for the earlier sign-on, so each test chooses which
        // gateway token is presented.
        Field field = CemMamClient.class.getDeclaredField("gatewayAuthToken");
        field.setAccessible(true);
        field.set(client, token);
    }

    private MamSdkResults signOn() throws InterruptedException {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but must hand the result back.
        MamSdkResults[] outcome = new MamSdkResults[1];
        CountDownLatch done = new CountDownLatch(1);
        // The direct return value is expected to be null; the result arrives only through
        // onSuccess or onFailure, hence the latch.
        assertNull(client.authenticateToGateway(app, new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                outcome[0] = results;
                done.countDown();
            }

            @Override
            public void onFailure(MamSdkResults results) {
                outcome[0] = results;
                done.countDown();
            }
        }));
        // Waits at most 30 seconds, so a callback that never comes fails the test instead of
        // hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return outcome[0];
    }

    private static String failure(MamSdkResults results) {
        // Maps a result with no exception to "SUCCESS" and any other result to its exception
        // message, so error codes such as ERROR_LICENSE_EXCEEDED compare as plain strings.
        return results.mamSdkException == null ? "SUCCESS" : results.mamSdkException.getMessage();
    }

    @Test
    public void signOnOpensTheSessionAndStoresItForTheTunnel() throws Exception {
        enrol("mam-token-alice");
        holdGatewayToken("gateway-token-alice");

        MamSdkResults results = signOn();

        assertEquals("SUCCESS", failure(results));
        assertEquals(gateway.getSessionCookie(), "NSC_AAAC=" + results.aaacCookie);
        TunnelConfiguration tunnel = client.getTunnelConfiguration(app);
        assertEquals(gateway.getUrl(), tunnel.getUrl());
        // The stored tunnel keeps the gateway URL and the same bare cookie value, ready for the
        // tunnel.
        assertEquals(results.aaacCookie, tunnel.getCookie());
    }

    @Test
    public void tokenTheGatewayRefusesIsInvalidCredentials() throws Exception {
        enrol("mam-token-alice");
        holdGatewayToken("gateway-token-mallory");

        assertEquals("ERROR_INVALID_CREDENTIALS", failure(signOn()));
        // A refused sign-on leaves the placeholder session cookie in place and stores no tunnel
        // cookie.
        assertEquals("NSC_AAAC=relay-before-sign-on", gateway.getSessionCookie());
        assertNull(client.getTunnelConfiguration(app).getCookie());
    }

    @Test
    public void secondUserBeyondTheLicencesIsRefused() throws Exception {
        enrol("mam-token-alice");
        holdGatewayToken("gateway-token-alice");
        assertEquals("SUCCESS", failure(signOn()));

        holdGatewayToken("gateway-token-bob");
        // Alice's session from the first sign-on still holds the single licence, so bob's token,
        // which the gateway accepts, is refused for the licence count, not for credentials.
        assertEquals("ERROR_LICENSE_EXCEEDED", failure(signOn()));
    }

    @Test
    public void ldapSingleSignOnTakesTheSessionTheEnrolmentServiceOpened() throws Exception {
        // No gateway token is planted here; with this client property on, sign-on must succeed
        // with the session opened during enrolment.
        enrolment.setClientProperty("MWE.OnPrem.Gateway.LDAP.SSO", "on");
        enrol("mam-token-alice");

        MamSdkResults results = signOn();

        assertEquals("SUCCESS", failure(results));
        assertEquals(gateway.getSessionCookie(), "NSC_AAAC=" + results.aaacCookie);
        assertEquals(results.aaacCookie, client.getTunnelConfiguration(app).getCookie());
    }
}
