package com.pelvaro.sdk.appcore;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvaro.authmanagerlite.AMLKoinProvider;
import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the OIDC redirect the app hands to MamSdk reaches the sign-in library it starts. */
@RunWith(RobolectricTestRunner.class)
public class SignInStartTest
{
    private Application app;

    @Before
    public void setUp()
    {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void oidcRedirectReachesTheSignInLibrary()
    {
        MamSdk sdk = MamSdk.getInstance(app, null);
        sdk.setOidcConfiguration(app, MamSdk.OidcConfig.builder().redirectURI("ctxswoidc://oidc-longlivedtoken/login").build());

        IAMLClientDependency dependency = AMLKoinProvider.INSTANCE.getKoin().getProperty("amlClientDependencyProperty");
        OIDCConfiguration configuration = dependency.getOIDCConfiguration("https://store.example:8443/Citrix/Store");
        assertEquals("ctxswoidc://oidc-longlivedtoken/login", configuration.getOauthRedirectUri());
        assertEquals("https://store.example:8443/.well-known/openid-configuration", configuration.getOauthDiscoveryEndpointUrl());
        assertEquals(app.getPackageName(), configuration.getAthenaClientID());
    }
}
