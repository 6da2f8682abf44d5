package com.pelvaro.sdk.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.mdx.sdk.MDMPolicy;
import com.pelvaro.mdx.sdk.MDXPolicy;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.standin.mam.ManagementAppSettings;
import com.pelvaro.worx.sdk.MDXPolicies;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Policies read from the management app, and a change it pushes reaching the
 * app's policy listener (the messenger MobileBrowserApplication registers through MDXPolicies).
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyChangeTest
{
    private Application app;
    private final List<Bundle> changes = new ArrayList<>();
    private final Messenger listener = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            changes.add(msg.getData());
        }
    });

    @Before
    public void setUp() throws Exception
    {
        SdkTestState.reset();
        SdkTestState.trustManagementApp();
        app = RuntimeEnvironment.getApplication();
        SdkTestState.writeManagementSettings(app, "{\"appResourceId\":\"42\","
                + "\"policies\":{\"DisableCookies\":\"false\",\"WorxWebHomePageURL\":\"https://home.example\"},"
                + "\"mdmPolicies\":{\"WorxWebURLRestrictions\":\"block=*\"}}");
        MamSdk.getInstance(app, null);
    }

    @After
    public void tearDown()
    {
        SdkTestState.untrustManagementApp();
    }

    @Test
    public void policiesAreReadFromTheManagementApp()
    {
        MDXPolicy policy = new MDXPolicy(app);
        assertEquals("https://home.example", policy.getString("WorxWebHomePageURL"));
        assertFalse(policy.getBoolean("DisableCookies"));
        assertNull(policy.getString("NotSet"));
        assertEquals("block=*", new MDMPolicy(app).getString("WorxWebURLRestrictions"));
    }

    @Test
    public void pushedChangeReachesTheListenerOfThatPolicy() throws Exception
    {
        MDXPolicies.setPolicyChangeMessenger(app, "DisableCookies", listener);

        SdkTestState.writeManagementSettings(app, "{\"appResourceId\":\"42\","
                + "\"policies\":{\"DisableCookies\":\"true\",\"WorxWebHomePageURL\":\"https://other.example\"}}");
        ManagementAppSettings.settingsChanged(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changes.size());
        assertEquals("DisableCookies", changes.get(0).getString("policyName"));
        assertEquals("false", changes.get(0).getString("oldValue"));
        assertEquals("true", changes.get(0).getString("newValue"));
        assertTrue(new MDXPolicy(app).getBoolean("DisableCookies"));
    }

    @Test
    public void unchangedPushTellsNobody() throws Exception
    {
        MDXPolicies.setPolicyChangeMessenger(app, "DisableCookies", listener);

        ManagementAppSettings.settingsChanged(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(changes.isEmpty());
    }
}
