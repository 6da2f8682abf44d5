package com.pelvaro.sdk.appcore.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.PolicyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The tunnel configuration that the management app holds for this app: the gateway from its AG
 * FQDN list, the user agent from its rewrite-mode answer, network access from the
 * MamSdkMvpnNetworkAccess policy, the pinned public keys and the gateway certificates the user
 * accepted. It lives for the process; nothing of it is saved here.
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
        pinnedPublicKeys = null;
        userAcceptedCertKeyStore = null;
        userAcceptedCertKeyStorePassword = null;
    }

    @Override
    public synchronized TunnelConfiguration refreshTunnelConfiguration(Context context)
    {
        List<String> gateways = SecureHubProvider.getAgFqdnList(context);
        if (gateways != null && !gateways.isEmpty())
        {
            // An entry may name a port ("host:port"): the gateway URL keeps it, agHost is the host.
            url = "https://" + gateways.get(0);
            agHost = Uri.parse(url).getHost();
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
        pinnedPublicKeys = readPinnedPublicKeys(context);
        Bundle acceptedCerts = SecureHubProvider.getCert(context, true);
        userAcceptedCertKeyStore = acceptedCerts == null ? null : acceptedCerts.getByteArray("userAcceptedCertKeyStore");
        String password = acceptedCerts == null ? null : acceptedCerts.getString("userAcceptedCertKeyStorePassword");
        userAcceptedCertKeyStorePassword = password == null ? null : password.toCharArray();
        return this;
    }

    /**
     * @return the management app's pins, key to the hosts that may present it, with each key in
     *         the Base64 form the pin manager compares; null (no pinning) when it gives none
     */
    private static HashMap<String, ArrayList<String>> readPinnedPublicKeys(Context context)
    {
        HashMap<String, ArrayList<String>> pins = new HashMap<>();
        Cursor cursor = SecureHubMamClient.queryPinnedPublicKeys(context, "2");
        while (cursor.moveToNext())
        {
            byte[] key = Base64.decode(cursor.getString(cursor.getColumnIndex(MdxWorx.COLUMN_KEY)), Base64.DEFAULT);
            pins.computeIfAbsent(Base64.encodeToString(key, Base64.DEFAULT), k -> new ArrayList<>())
                    .add(cursor.getString(cursor.getColumnIndex(MdxWorx.COLUMN_HOST)));
        }
        cursor.close();
        return pins.isEmpty() ? null : pins;
    }
}
