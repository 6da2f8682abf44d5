package com.pelvaro.sdk.appcore.provider;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.List;

/**
 * The tunnel configuration that the management app holds for this app: the gateway from its AG
 * FQDN list, the user agent from its rewrite-mode answer, network access from the
 * MamSdkMvpnNetworkAccess policy. It lives for the process; nothing of it is saved here.
 */
public class SecureHubTunnelConfiguration extends TunnelConfiguration
{
    private static final Logger logger = Logger.getLogger("SecureHubTunnelConfig");

    private static SecureHubTunnelConfiguration current;

    private SecureHubTunnelConfiguration()
    {
    }

    /**
     * @return the process's configuration, as last refreshed (empty before the first refresh)
     */
    public static synchronized SecureHubTunnelConfiguration fromContext(Context context)
    {
        if (current == null)
        {
            current = new SecureHubTunnelConfiguration();
        }
        return current;
    }

    /**
     * @return true once a gateway address is known
     */
    public boolean isUsable()
    {
        return url != null && !url.isEmpty();
    }

    @Override
    public boolean isSecureHubTunnelConfig()
    {
        return true;
    }

    @Override
    public synchronized void resetConfig()
    {
        url = null;
        agHost = null;
        cookie = null;
        userAgent = null;
        cookieExpired = false;
        mvpnNetworkAccess = PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessUnrestricted;
    }

    @Override
    public synchronized TunnelConfiguration refreshTunnelConfiguration(Context context)
    {
        List<String> gateways = SecureHubProvider.getAgFqdnList(context);
        if (gateways != null && !gateways.isEmpty())
        {
            agHost = gateways.get(0);
            url = "https://" + agHost;
        }
        else
        {
            logger.warning("The management app gave no gateway");
        }
        Bundle rewrite = SecureHubProvider.getRewriteMode(context);
        if (rewrite != null && rewrite.getString("User-Agent") != null)
        {
            userAgent = rewrite.getString("User-Agent");
        }
        mvpnNetworkAccess = PolicyHelper.MamSdkMvpnNetworkAccess.fromPolicyValue(
                SecureHubMamClient.getPolicies().getPolicyValue("MamSdkMvpnNetworkAccess"));
        return this;
    }
}
