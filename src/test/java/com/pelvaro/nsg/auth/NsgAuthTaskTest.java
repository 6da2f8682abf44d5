package com.pelvaro.nsg.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvaro.nsg.auth.AuthResult2.ResultCode;
import com.pelvaro.standin.gateway.GatewaySignOn;
import com.pelvaro.standin.gateway.GatewayStandIn;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign on to the gateway (the stand-in at 127.0.0.1, one concurrent-user licence).
 */
@RunWith(RobolectricTestRunner.class)
public class NsgAuthTaskTest {
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStandIn("relay-before-sign-on");
        GatewaySignOn signOn = new GatewaySignOn(gateway, 1, 1, 1);
        signOn.addUser("alice", "secret");
        signOn.addUser("bob", "hunter2");
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
    }

    private AuthResult2 signOn(String user, String password, boolean verifyServer) {
        AuthArgs args = new AuthArgs();
        args.url = gateway.getUrl();
        args.username = user;
        args.password = password.toCharArray();
        args.verifyServer = verifyServer;
        AuthResult2[] result = new AuthResult2[1];
        new NsgAuthTask(RuntimeEnvironment.getApplication(), args, (context, authArgs, authResult) -> result[0] = authResult)
                .executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void signOnOpensTheSessionTheRelayAccepts() {
        AuthResult2 result = signOn("alice", "secret", false);
        assertEquals(ResultCode.SUCCESS, result.status);
        assertEquals(gateway.getSessionCookie(), result.sessionCookie);
        assertEquals(gateway.getUrl(), result.gatewayUrl);
        assertEquals(gateway.getPort(), result.vpnConfig.getPort());
    }

    @Test
    public void signOnCancelledBeforeItsResultRestoresTheCookieHandlerAndReportsTheCancel() {
        CookieHandler previous = CookieHandler.getDefault();
        CookieManager handler = new CookieManager();
        CookieHandler.setDefault(handler);
        try {
            AuthArgs args = new AuthArgs();
            args.url = gateway.getUrl();
            args.username = "alice";
            args.password = "secret".toCharArray();
            AuthResult2[] result = new AuthResult2[1];
            NsgAuthTask task = new NsgAuthTask(RuntimeEnvironment.getApplication(), args,
                    (context, authArgs, authResult) -> result[0] = authResult);
            task.executeOnExecutor(Runnable::run);
            task.cancel(false);
            shadowOf(Looper.getMainLooper()).idle();

            assertNotNull(result[0]);
            assertEquals(ResultCode.ERROR_USER_CANCELLED, result[0].status);
            assertSame(handler, CookieHandler.getDefault());
        } finally {
            CookieHandler.setDefault(previous);
        }
    }

    @Test
    public void wrongPasswordIsInvalidCredentials() {
        assertEquals(ResultCode.ERROR_INVALID_CREDENTIALS, signOn("alice", "guess", false).status);
        assertEquals("NSC_AAAC=relay-before-sign-on", gateway.getSessionCookie());
    }

    @Test
    public void secondUserBeyondTheLicencesIsRefused() {
        assertEquals(ResultCode.SUCCESS, signOn("alice", "secret", false).status);
        assertEquals(ResultCode.ERROR_LICENSE_EXCEEDED, signOn("bob", "hunter2", false).status);
    }

    @Test
    public void verifiedServerWithAnUntrustedCertificateIsUnreachable() {
        assertEquals(ResultCode.ERROR_GATEWAY_UNREACHABLE, signOn("alice", "secret", true).status);
    }
}
