package com.pelvaro.sdk.appcore.client;

import android.content.Context;

import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import org.json.JSONObject;

/**
 * The enrolment client's tunnel configuration, kept in secure storage under
 * TunnelConfiguration.KEY_TUNNEL_CONFIGURATION.
 */
public class CemTunnelConfiguration extends TunnelConfiguration {
    public static final ExtJsonObject.IObjectCreator<CemTunnelConfiguration> JSON_TYPE = bytes -> {
        CemTunnelConfiguration configuration = new CemTunnelConfiguration();
        configuration.readJSONObject(new JSONObject(new String(bytes)));
        return configuration;
    };

    /**
     * @return the stored configuration, or an empty one
     */
    public static CemTunnelConfiguration load(Context context) {
        CemTunnelConfiguration configuration = SecureStorageAPI.getInstance().getJsonObject(context, JSON_TYPE, KEY_TUNNEL_CONFIGURATION, 0);
        return configuration != null ? configuration : new CemTunnelConfiguration();
    }

    /**
     * Takes up a gateway sign-on: the gateway, its session cookie and the user agent it was given.
     */
    public void signedOn(String gatewayUrl, String sessionCookie, String gatewayUserAgent) {
        url = gatewayUrl;
        cookie = sessionCookie;
        userAgent = gatewayUserAgent;
        cookieExpired = false;
    }

    @Override
    public void resetConfig() {
        url = null;
        agHost = null;
        cookie = null;
        cookieExpired = false;
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        CemTunnelConfiguration stored = SecureStorageAPI.getInstance().getJsonObject(context, JSON_TYPE, KEY_TUNNEL_CONFIGURATION, 0);
        return stored != null ? stored : this;
    }
}
