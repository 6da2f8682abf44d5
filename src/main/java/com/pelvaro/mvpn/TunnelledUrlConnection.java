/*
 * Supplies a URLConnection for a fixed URL, opened through TunnelUtility when tunnelled or through
 * the wrapped URL.openConnection otherwise. Both getters log any Throwable and return null.
 */
package com.pelvaro.mvpn;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.Log;

import java.net.URL;
import java.net.URLConnection;

public class TunnelledUrlConnection extends AbstractTunnelledConnection<URLConnection> implements TunnelInitializer.Callback {

    private final URL mUrl;

    public TunnelledUrlConnection(Context context, URL url) {
        // Passing null lets the base class create a TunnelInitializer that reports back to this
        // object.
        this(context, url, null);
        Log.d("MVPN-SecureApps", "TunnelledUrlConnection, Creating TunnelledUrlConnection");
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public TunnelledUrlConnection(Context context,
                           URL url, TunnelInitializer tunnelInitializer) {
        super(context, tunnelInitializer);

        mUrl = url;
    }

    @Override
    protected URLConnection getTunnelledConnection() {
        try {
            // Any failure here surfaces from openConnection as a null connection.
            return TunnelUtility.tunnelUrlConnection(mContext, mUrl);
        } catch (Throwable t) {
            Log.d("MVPN-SecureApps", t.getLocalizedMessage(), t);
        }

        return null;
    }

    @Override
    protected URLConnection getUnTunnelledConnection() {
        try {
            return citrix.java.net.URL.openConnection(mUrl);
        } catch (Throwable t) {
            Log.d("MVPN-SecureApps", t.getLocalizedMessage(), t);
        }

        return null;
    }
}
