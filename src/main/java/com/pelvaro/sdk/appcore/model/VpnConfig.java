package com.pelvaro.sdk.appcore.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The gateway's VPN settings: its port and the user agent the tunnel presents.
 */
@Getter
@Setter
public class VpnConfig
{
    private int port;
    private String userAgent;
}
