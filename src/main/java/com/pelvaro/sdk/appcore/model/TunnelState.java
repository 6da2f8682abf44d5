package com.pelvaro.sdk.appcore.model;

import lombok.Builder;
import lombok.Getter;

/**
 * A snapshot of the tunnel that travels with tunnel events.
 */
@Builder
@Getter
public class TunnelState
{
    private final long id;
    private final String proxyId;
    private final int proxyPort;
    private final boolean mitmSocketListening;
    private final boolean nsgCookieExpired;
}
