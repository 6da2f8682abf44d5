/*
 * Keeps one process-wide TunnelConfiguration behind a lazily created singleton. A configuration
 * that was set takes precedence; until one is set, the first read fetches
 * TunnelConfiguration.getInstance and caches it. Every accessor synchronizes on the store, so a
 * set and a lazy fill cannot interleave.
 */
package com.pelvaro.mvpn.helper;

import android.content.Context;

import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

/**
 * The tunnel configuration the tunnel runs with: the one given to startTunnel, else the SDK's.
 */
public class TunnelConfigStore {
    private static TunnelConfigStore instance;
    private final Context context;
    private TunnelConfiguration tunnelConfiguration;

    private TunnelConfigStore(Context context) {
        this.context = context;
    }

    public static synchronized TunnelConfigStore getInstance(Context context) {
        // Only the first caller's context is used; later calls ignore their argument.
        if (instance == null) {
            // The application context is kept because this singleton lives as long as the process.
            instance = new TunnelConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void setTunnelConfiguration(TunnelConfiguration configuration) {
        tunnelConfiguration = configuration;
    }

    public synchronized TunnelConfiguration getTunnelConfiguration() {
        // Setting null makes the next read fall back to the SDK configuration again.
        if (tunnelConfiguration == null) {
            tunnelConfiguration = TunnelConfiguration.getInstance(context);
        }
        return tunnelConfiguration;
    }
}
