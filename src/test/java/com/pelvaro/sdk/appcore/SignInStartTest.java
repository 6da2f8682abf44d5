/*
 * Checks that the OIDC redirect URI given to MamSdk.setOidcConfiguration reaches the sign-in
 * library's client dependency, which the test fetches by property name from the library's
 * dependency container. The library keeps its start state in singleton fields. setUp uses
 * reflection to clear the container wrapper and the initialised flag, keeping their previous
 * values, and tearDown writes those values back so other tests in the same process see the library
 * as they left it.
 */
package com.pelvaro.sdk.appcore;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvaro.authmanagerlite.AMLKoinProvider;
import com.pelvaro.authmanagerlite.AMLModule;
import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The start: the OIDC redirect the app hands to MamSdk reaches the sign-in library it starts. The
 * library starts once per process; this test starts it afresh and puts back whatever start came
 * before, so the library's own tests keep theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInStartTest
{
    private Application app;

    /**
     * The values held before this test, null included, kept only to be restored in tearDown.
     */
    private Object savedKoin;
    private Object savedInitialized;

    @Before
    public void setUp() throws Exception
    {
        SdkTestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Both the wrapper and the flag are cleared so the library can be started again within
        // this process.
        savedKoin = swap(AMLKoinProvider.class, AMLKoinProvider.INSTANCE, "amlKoinWrapper", null);
        savedInitialized = swap(AMLModule.class, AMLModule.INSTANCE, "isInitialized", false);
    }

    @After
    public void tearDown() throws Exception
    {
        swap(AMLKoinProvider.class, AMLKoinProvider.INSTANCE, "amlKoinWrapper", savedKoin);
        swap(AMLModule.class, AMLModule.INSTANCE, "isInitialized", savedInitialized);
    }

    /**
     * Reads and then replaces one declared field, returning the old value. Static fields are
     * accessed with a null receiver and instance fields on owner. getDeclaredField finds only
     * fields declared by type itself, not inherited ones.
     */
    private static Object swap(Class<?> type, Object owner, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        // Lets reflection reach the field even if it is not public.
        field.setAccessible(true);
        Object previous = field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : owner);
        field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : owner, value);
        return previous;
    }

    @Test
    public void oidcRedirectReachesTheSignInLibrary()
    {
        MamSdk sdk = MamSdk.getInstance(app, null);
        sdk.setOidcConfiguration(app, MamSdk.OidcConfig.builder().redirectURI("ctxswoidc://oidc-longlivedtoken/login").build());

        IAMLClientDependency dependency = AMLKoinProvider.INSTANCE.getKoin().getProperty("amlClientDependencyProperty");
        // The expected discovery endpoint keeps the store URL's scheme, host and port 8443 and
        // drops the path, then appends /.well-known/openid-configuration.
        OIDCConfiguration configuration = dependency.getOIDCConfiguration("https://store.example:8443/Citrix/Store");
        assertEquals("ctxswoidc://oidc-longlivedtoken/login", configuration.getOauthRedirectUri());
        assertEquals("https://store.example:8443/.well-known/openid-configuration", configuration.getOauthDiscoveryEndpointUrl());
        // The expected client ID is the app's own package name.
        assertEquals(app.getPackageName(), configuration.getAthenaClientID());
    }
}
