package com.pelvaro.sdk.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.pelvaro.mdx.sdk.AccountInfo;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.model.MamState.MAMClientType;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.worx.sdk.MDXApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK starts with the management client that fits what is on the device. */
@RunWith(RobolectricTestRunner.class)
public class ManagementModeTest
{
    private static final String MANAGED = "{\"policies\":{\"WorxWebHomePageURL\":\"https://home.example\"},"
            + "\"appResourceId\":\"42\",\"userName\":\"alice\",\"accountType\":\"MDX\"}";

    private Application app;

    @Before
    public void setUp()
    {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown()
    {
        SdkTestState.untrustManagementApp();
    }

    @Test
    public void nothingInstalledIsUnmanaged()
    {
        MamSdk.initialize(app);
        MamSdk sdk = MamSdk.getInstance(app, null);

        assertEquals(MAMClientType.UNKNOWN, sdk.getMamClientType());
        assertFalse(MDXApplication.isManaged(app));
        assertEquals(0, MdxWorx.getManagingAgent());
        assertEquals(AccountInfo.ACCOUNT_TYPE.Unknown, MDXProvider.getAccountInfo(app).m_AccountType);
    }

    @Test
    public void managementAppWithAnUnknownSignatureIsNotTrusted() throws Exception
    {
        PackageInfo impostor = new PackageInfo();
        impostor.packageName = "com.zenprise";
        shadowOf(app.getPackageManager()).installPackage(impostor);
        SdkTestState.writeManagementSettings(app, MANAGED);

        assertEquals(MAMClientType.UNKNOWN, MamSdk.getInstance(app, null).getMamClientType());
        assertFalse(MdxWorx.isManaged());
    }

    @Test
    public void trustedManagementAppServingPoliciesManagesTheApp() throws Exception
    {
        SdkTestState.trustManagementApp();
        SdkTestState.writeManagementSettings(app, MANAGED);

        MamSdk sdk = MamSdk.getInstance(app, null);

        assertEquals(MAMClientType.SECURE_HUB, sdk.getMamClientType());
        assertTrue(MDXApplication.isManaged(app));
        assertEquals(2, MdxWorx.getManagingAgent());
        assertEquals("alice", MdxWorx.getUserName(app));
        assertEquals(AccountInfo.ACCOUNT_TYPE.MDX, MDXProvider.getAccountInfo(app).m_AccountType);
    }

    @Test
    public void trustedManagementAppWithoutPoliciesLeavesTheAppUnmanaged() throws Exception
    {
        SdkTestState.trustManagementApp();
        SdkTestState.writeManagementSettings(app, "{\"userName\":\"alice\"}");

        assertEquals(MAMClientType.UNKNOWN, MamSdk.getInstance(app, null).getMamClientType());
    }

    @Test
    public void enrolmentIsRememberedAcrossStarts()
    {
        MamSdkArgs args = new MamSdkArgs();
        args.cemServerFQDN = "cem.example";
        assertEquals(MAMClientType.MAM_SERVICES, MamSdk.getInstance(app, args).getMamClientType());

        SdkTestState.reset();
        assertEquals(MAMClientType.MAM_SERVICES, MamSdk.getInstance(app, null).getMamClientType());
        assertEquals(4, MdxWorx.getManagingAgent());
    }
}
