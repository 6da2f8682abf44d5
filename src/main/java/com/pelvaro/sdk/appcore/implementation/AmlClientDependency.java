package com.pelvaro.sdk.appcore.implementation;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelvaro.authmanagerlite.AMLModule;
import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.logging.api.Logger;

import okhttp3.OkHttpClient;

/**
 * What the MAM SDK, as the host of the sign-in library (authmanagerlite), provides to it: the
 * OIDC settings the app handed to MamSdk.setOidcConfiguration. The client id is this app's
 * package name and the discovery document is the store's /.well-known/openid-configuration.
 * Everything else is left to the library's defaults.
 */
public class AmlClientDependency implements IAMLClientDependency {
    private static final Logger logger = Logger.getLogger("AmlClientDependency");

    public static final String OIDC_DISCOVERY_PATH = "/.well-known/openid-configuration";

    private static volatile MamSdk.OidcConfig oidcConfig;

    private final String clientId;

    private AmlClientDependency(Context context) {
        clientId = context.getPackageName();
    }

    /**
     * Starts the sign-in library once; a later call only replaces the OIDC settings.
     */
    public static void start(Context applicationContext, MamSdk.OidcConfig config) {
        oidcConfig = config;
        AMLModule.init(applicationContext, new AmlClientDependency(applicationContext));
    }

    @Override
    public IHttpAMLCookieJarProvider getOkHttpCookieJarProvider() {
        return null;
    }

    @Override
    public String getUserAgent() {
        return null;
    }

    @Override
    public void onEvent(@NonNull String eventName) {
        logger.info("Sign-in event: " + eventName);
    }

    /**
     * @return null until the app has set a redirect URI
     */
    @Override
    public OIDCConfiguration getOIDCConfiguration(@NonNull String storeUrl) {
        MamSdk.OidcConfig config = oidcConfig;
        if (config == null || config.getRedirectURI() == null) {
            return null;
        }
        Uri store = Uri.parse(storeUrl);
        String discovery = store.getScheme() + "://" + store.getEncodedAuthority() + OIDC_DISCOVERY_PATH;
        return new OIDCConfiguration(clientId, config.getRedirectURI(), discovery, "offline_access");
    }

    @Override
    public void onLoggedOut(String storeUrl) {
        logger.info("Signed out of " + storeUrl);
    }

    @Override
    public Boolean leverageWebViewForAuthLogin() {
        return null;
    }

    @Override
    public String getActiveStoreUrl() {
        return null;
    }

    @Override
    public OkHttpClient.Builder getOkHttpClientBuilder() {
        return null;
    }
}
