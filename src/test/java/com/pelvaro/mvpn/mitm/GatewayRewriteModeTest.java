/*
 * Drives GatewayRewriteMode against a local GatewayStandIn server over HTTPS. setUp first builds a
 * TunnelConfiguration from JSON, whose trust store comes from the server, and clears certificate
 * pins. It then initialises GatewayParams for the server URL with an empty cookie, and only after
 * that builds the rewrite-mode client with a client-certificate socket factory. One test runs the
 * whole requestGateway call and checks the result and the re-initialised GatewayParams. The other
 * feeds handleResponse raw connections that lack the expected answer.
 */
package com.pelvaro.mvpn.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.CertificatePinManager;
import com.pelvaro.mvpn.network.ClientCertSslSocketFactory;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.standin.gateway.GatewayStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The gateway's rewrite mode: a redirect from the rewrite-mode service re-initialises the gateway
 * parameters with the session it set, and only the gateway root's answer is the result.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRewriteModeTest {
    private Application app;
    private GatewayStandIn gateway;
    private GatewayRewriteMode rewriteMode;

    /**
     * Minimal concrete TunnelConfiguration. The constructor fills its fields from the JSON through
     * readJSONObject, and resetConfig does nothing. A refresh returns the same object, so the
     * settings under test never change.
     */
    static class Configuration extends TunnelConfiguration {
        Configuration(JSONObject settings) {
            readJSONObject(settings);
        }

        @Override public void resetConfig() { }
        @Override public TunnelConfiguration refreshTunnelConfiguration(android.content.Context context) { return this; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn("rewrite-session");
        // The server's trust-store bytes are stored Base64-encoded as a string, with the same
        // password that goes under the password key.
        TunnelConfiguration config = new Configuration(new JSONObject()
                .put("url", gateway.getUrl())
                .put("agHost", "localhost")
                .put("userAgent", "SecureWeb rewrite")
                .put("userAcceptedCertKeyStore", Base64.encodeToString(gateway.trustStore("trust".toCharArray()), Base64.NO_WRAP))
                .put("userAcceptedCertKeyStorePassword", "trust"));
        // The pin manager is reached through getInstance, so its state outlives a single test. It
        // is reset to no pins before each one.
        CertificatePinManager.getInstance().setPinnedKeys(null, false);
        // GatewayParams starts at the server URL with an empty cookie. The redirect test then
        // checks that requestGateway replaced these values with the session's.
        GatewayParams.initialize(java.net.URI.create(gateway.getUrl()), "", "SecureWeb rewrite");
        rewriteMode = new GatewayRewriteMode(gateway.getUrl() + "/AGServices/rewriteMode", "SecureWeb rewrite", app,
                config, ClientCertSslSocketFactory.getInstance(app, config));
    }

    @After
    public void tearDown() throws IOException {
        gateway.close();
    }

    /**
     * Redirects are not followed, so handleResponse sees the server's own status and headers
     * rather than the result of following them.
     */
    private HttpsURLConnection open(String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(gateway.getUrl() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Test
    public void redirect_reinitialisesTheGatewayWithItsSessionAndTheRootAnswers() {
        String result = rewriteMode.requestGateway();

        assertEquals("SecureBrowse session for SecureWeb rewrite", result);
        // After requestGateway, the gateway URI held by GatewayParams points at the server's port.
        assertEquals(gateway.getPort(), GatewayParams.getInstance().getGatewayUri().getPort());
        // The session cookie set during the rewrite request, given in its semicolon-terminated
        // form, counts as unexpired.
        assertFalse(GatewayParams.getInstance().isCookieExpired(gateway.getSessionCookie() + ";"));
    }

    @Test
    public void answersOtherThanTheExpectedOne_giveNoResult() throws IOException {
        try {
            // Asking for the server root directly, with true, must throw IOException because no
            // redirect comes back.
            rewriteMode.handleResponse(open("/"), true);
            fail("A rewrite request that is not redirected must fail");
        } catch (IOException expected) {
            // no redirect: the gateway refused the request without a session
        }
        // The rewrite endpoint with false yields null, since only the gateway root's answer counts
        // as a result.
        assertNull(rewriteMode.handleResponse(open("/AGServices/rewriteMode"), false));
    }
}
