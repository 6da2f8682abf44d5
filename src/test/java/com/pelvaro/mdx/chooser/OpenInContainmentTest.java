package com.pelvaro.mdx.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An intent the app starts goes through the open-in policy (DocumentExchange) the management
 * app sets.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenInContainmentTest {
    private Application app;
    private final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "report")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    @Before
    public void setUp() {
        SdkTestState.reset();
        SdkTestState.trustManagementApp();
        app = RuntimeEnvironment.getApplication();
        HookConfig.appContext = app;
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.activityInfo.exported = true;
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(share, mail);
    }

    @After
    public void tearDown() {
        SdkTestState.untrustManagementApp();
        SdkTestState.reset();
        HookConfig.appContext = null;
    }

    private Intent startWithPolicy(String documentExchange) throws Exception {
        SdkTestState.writeManagementSettings(app, "{\"appResourceId\":\"42\",\"policies\":{\"DocumentExchange\":\"" + documentExchange + "\"}}");
        MamSdk.getInstance(app, null);
        citrix.android.content.Context.startActivity(app, new Intent(share));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void unrestrictedOpenInLetsTheIntentGo() throws Exception {
        Intent started = startWithPolicy("Unrestricted");
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("report", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void blockedOpenInStopsTheIntentToAnotherApp() throws Exception {
        assertNull(startWithPolicy("Blocked"));
        assertEquals(app.getString(com.pelvaro.browser.R.string.CITRIX_MAM_OPENIN_BLOCKED_BYPOLICY), ShadowToast.getTextOfLatestToast());
    }
}
