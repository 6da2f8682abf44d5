package com.pelvaro.nsg.auth.config;

/**
 * The gateway's VPN configuration as the NSG sign-on hands it on; the SDK's VpnConfig.
 */
public class VpnConfig extends com.pelvaro.sdk.appcore.model.VpnConfig {
}
