package com.pelvaro.mvpn.mitm;

import android.content.Context;

import com.pelvaro.mvpn.network.ClientCertSslSocketFactory;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.util.concurrent.Callable;

/**
 * Sets up SecureBrowse when the configuration brings no gateway cookie: asks the gateway's
 * rewrite-mode service, whose redirect re-initialises the gateway parameters with the session's
 * cookie. True when the gateway answered.
 */
public class SuffixTask implements Callable<Boolean> {
    static final String REWRITE_MODE_PATH = "/AGServices/rewriteMode";
    private final TunnelConfiguration tunnelConfig;
    private final Context context;

    public SuffixTask(TunnelConfiguration tunnelConfig, Context context) {
        this.tunnelConfig = tunnelConfig;
        this.context = context;
    }

    @Override
    public Boolean call() throws Exception {
        String gatewayUrl = tunnelConfig.getUrl() != null ? tunnelConfig.getUrl() + REWRITE_MODE_PATH : null;
        GatewayRewriteMode rewriteMode = new GatewayRewriteMode(gatewayUrl, tunnelConfig.getUserAgent(), context,
                tunnelConfig, ClientCertSslSocketFactory.getInstance(context, tunnelConfig));
        return rewriteMode.requestGateway() != null;
    }
}
