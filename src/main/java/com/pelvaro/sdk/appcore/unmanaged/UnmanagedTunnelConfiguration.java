/*
 * Tunnel configuration for unmanaged apps. Network access is set to unrestricted on construction,
 * the VPN mode is ANDROID_NATIVE whatever properties are passed, and reset and refresh change
 * nothing.
 */
package com.pelvaro.sdk.appcore.unmanaged;

import android.content.Context;

import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.VpnSdkMode;

import java.util.Map;

public class UnmanagedTunnelConfiguration extends TunnelConfiguration {

    public UnmanagedTunnelConfiguration() {
        mvpnNetworkAccess = PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessUnrestricted;
    }

    @Override
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> properties) {
        return VpnSdkMode.ANDROID_NATIVE;
    }

    @Override
    public void resetConfig() { }

    /**
     * Returns this same object, so a refresh never replaces the shared instance.
     */
    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context) {
        return this;
    }
}
