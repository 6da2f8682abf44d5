/*
 * Supplies an OkHttpClient whose tunnelled form comes from MicroVPNSDK and whose direct form is
 * the same client instance that was passed in.
 */
package com.pelvaro.mvpn;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.Log;
import com.pelvaro.mvpn.api.MicroVPNSDK;

import okhttp3.OkHttpClient;

public class TunnelledOkHttpClient extends AbstractTunnelledConnection<OkHttpClient> {

    private OkHttpClient mClient;

    public TunnelledOkHttpClient(Context context, OkHttpClient client) {
        // A null initializer makes the base class create its own, with this object as the
        // callback.
        this(context, client, null);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public TunnelledOkHttpClient(Context context, OkHttpClient client,
                          TunnelInitializer tunnelInitializer) {
        super(context, tunnelInitializer);
        mClient = client;
    }

    @Override
    protected OkHttpClient getTunnelledConnection() {
        // Any Throwable from the SDK is logged and becomes null, which openConnection passes on to
        // its caller.
        try {
            return (OkHttpClient) MicroVPNSDK
                    .enableOkHttpClientObjectForNetworkTunnel(mContext, mClient);
        } catch (Throwable t) {
            Log.d("MVPN-SecureApps", t.getLocalizedMessage(), t);
        }

        return null;
    }

    @Override
    protected OkHttpClient getUnTunnelledConnection() {
        return mClient;
    }
}
