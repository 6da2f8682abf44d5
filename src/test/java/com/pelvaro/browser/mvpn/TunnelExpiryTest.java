package com.pelvaro.browser.mvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mvpn.TunnelJobsTest;
import com.pelvaro.mvpn.TunnelledUrlConnection;
import com.pelvaro.mvpn.api.MicroVPNSDK;
import com.pelvaro.mvpn.helper.TunnelState2;
import com.pelvaro.mvpn.mitm.ProxyServer;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.standin.gateway.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * With the tunnel configuration the app builds from the management app's settings, an
 * expired gateway session reaches the browser's handler, which notifies; the notification starts
 * the retry.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelExpiryTest {
    private GatewayStandIn gateway;

    @After
    public void tearDown() throws Exception {
        ProxyServer.stop();
        Helper.stopProxy();
        TunnelState2.setMvpnProxy(null);
        SdkTestState.untrustManagementApp();
        gateway.close();
    }

    @Test
    public void expiredSessionNotifiesAndTheNotificationStartsTheRetry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn("session-1");
        SdkTestState.reset();
        SdkTestState.trustManagementApp();
        TunnelJobsTest.manage(app, gateway, "APACHE_HTTP", TunnelJobsTest.gatewayPin(gateway));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A background request through the tunnel, as the browser's URL checks make; the gateway
        // has meanwhile dropped the session.
        Thread request = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new TunnelledUrlConnection(app,
                        new URL("http://127.0.0.1:" + gateway.getPort() + "/late")).openConnection();
                gateway.expireSession();
                connection.getResponseCode();
            } catch (Exception expected) {
                // the proxy stops on expiry
            }
        });
        request.start();
        for (int i = 0; i < 400 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getNotification(2);
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TunnelExpiryActivity.class.getName(), started.getComponent().getClassName());
        Activity retry = Robolectric.buildActivity(TunnelExpiryActivity.class, started).setup().get();
        for (int i = 0; i < 400 && !retry.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(retry.isFinishing());
        // the retry started the tunnel again
        assertTrue(MicroVPNSDK.isNetworkTunnelRunning(app));
        request.join(5000);
    }
}
