package com.pelvaro.sdk.featureflag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.impl.FeatureFlagManager;
import com.pelvaro.sdk.featureflag.impl.LDHttpClient;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.LDFeatures;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import standin.launchdarkly.FlagServer;

/** The SDK's flags come from the flag service for the device's user and are kept. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagRefreshTest {
    private final FlagServer server = new FlagServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty(LDHttpClient.SERVICE_URL_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(LDHttpClient.SERVICE_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void refreshEvaluatesForTheDeviceAndKeepsTheFlags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.setFlag("sdk-tunnel-v2", false);
        server.addTarget("sdk-tunnel-v2", "key", "device-1", true);
        FeatureFlagManager manager = FeatureFlagManager.getInstance(context);
        assertEquals(FeatureFlagStatus.NOT_AVAILABLE, manager.getFeatureFlag("sdk-tunnel-v2"));
        assertTrue(manager.isExpired());

        Bundle managed = new Bundle();
        managed.putString("deviceId", "device-1");
        managed.putString("customerId", "customer-9");
        managed.putString("userId", "CORP\\jdoe");
        assertTrue(manager.refresh(context, managed, "SecureHub", "Enrolled"));
        assertEquals(FeatureFlagStatus.ENABLED, manager.getFeatureFlag("sdk-tunnel-v2"));
        assertEquals(FeatureFlagStatus.NOT_AVAILABLE, manager.getFeatureFlag("other"));
        assertFalse(manager.isExpired());
        JSONObject user = server.getEvaluatedUsers().get(0);
        assertEquals("device-1", user.getString("key"));
        assertEquals("CORP\\jdoe", user.getString("name"));
        assertEquals("customer-9", user.getJSONObject("custom").getString("customerId"));
        // Stored for the next start.
        assertEquals(FeatureFlagStatus.ENABLED, LDFeatures.load(context).getFeatureFlag("sdk-tunnel-v2"));

        // Another device falls through to the flag's default.
        Bundle other = new Bundle();
        other.putString("deviceId", "device-2");
        assertTrue(manager.refresh(context, other, null, null));
        assertEquals(FeatureFlagStatus.DISABLED, manager.getFeatureFlag("sdk-tunnel-v2"));

        // A failed refresh keeps what was there.
        server.stop();
        assertFalse(manager.refresh(context, managed, "SecureHub", "Enrolled"));
        assertEquals(FeatureFlagStatus.DISABLED, manager.getFeatureFlag("sdk-tunnel-v2"));
    }

    @Test
    public void errorReplyWithoutBodyFailsTheRefresh() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unavailable.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        try {
            System.setProperty(LDHttpClient.SERVICE_URL_PROPERTY, "http://127.0.0.1:" + unavailable.getAddress().getPort());
            Bundle managed = new Bundle();
            managed.putString("deviceId", "device-1");
            assertFalse(FeatureFlagManager.getInstance(context).refresh(context, managed, "SecureHub", "Enrolled"));
        } finally {
            unavailable.stop(0);
        }
    }
}
