/*
 * Opens a connection of type T either through a tunnel or directly, blocking the calling thread
 * until the tunnel initializer reports an outcome. openConnection starts tunnelling when allowed,
 * waits on this object's monitor, then picks the tunnelled or untunnelled connection by the
 * initializer's state. Each initializer callback wakes the waiting thread through notifyAll on
 * that same monitor, so the wake-up must come from a thread other than the caller's.
 */
package com.pelvaro.mvpn;

import android.content.Context;

import androidx.annotation.Nullable;

import com.pelvaro.Log;

public abstract class AbstractTunnelledConnection<T> implements TunnelInitializer.Callback {

    protected final Context mContext;
    protected final TunnelInitializer mTunnelInitializer;

    /**
     * When no initializer is given, one is created with this object as its callback, so its
     * outcome reaches this instance.
     */
    protected AbstractTunnelledConnection(Context context, TunnelInitializer tunnelInitializer) {
        mContext = context;

        if (tunnelInitializer == null) {
            mTunnelInitializer = new TunnelInitializer(context, this);
        } else {
            mTunnelInitializer = tunnelInitializer;
        }
    }

    @Override
    public void onTunnelEstablished() {
        notifyTunnelStateChange("Tunnel is successfully established");
    }

    @Override
    public void onFailure() {
        notifyTunnelStateChange("Tunnel couldn't be established");
    }

    @Override
    public void onSessionExpired() {
        notifyTunnelStateChange("Session expired while establishing tunnel");

        // The expiry handler is optional; when none is registered, only the log entry is made.
        final ISessionExpiryHandler sessionExpiryHandler = SessionExpiryInitializer
                .getSessionExpiryHandler();
        if (sessionExpiryHandler != null) {
            sessionExpiryHandler.onSessionExpired(mTunnelInitializer, mContext);
        }
    }

    private void notifyTunnelStateChange(final String msg) {
        // notifyAll must run while holding the monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (this) {
            notifyAll();
        }

        Log.d("MVPN-SecureApps", msg);
    }

    private void waitTillTunnelCreated() {
        synchronized (this) {
            try {
                // Waits only when canProceed is false; a single wait returns on the first callback
                // of any outcome.
                if (!mTunnelInitializer.canProceed()) {
                    Log.d("MVPN-SecureApps", "TunnelledConnection.waitTillTunnelCreated(), "
                            + "canProceed() is false, waiting for the tunneled to get established");

                    wait();
                } else {
                    Log.d("MVPN-SecureApps", "TunnelledConnection.waitTillTunnelCreated(), "
                            + "canProceed() is true, calling tunnelUrlConnection()");
                }
            } catch (InterruptedException interruptedException) {
                Log.e("MVPN-SecureApps", "TunnelledConnection.waitTillTunnelCreated(), "
                        + "InterruptedException occurred!!");
                // Restores the interrupt flag for callers; openConnection then goes on with
                // whatever state the initializer holds.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Nullable
    public T openConnection() {
        if (TunnelUtility.canTunnel(mContext)) {
            mTunnelInitializer.tunnel();
        }

        // Checked again after tunnel(); when false, the direct connection is returned without
        // waiting.
        if (!TunnelUtility.canTunnel(mContext)) {
            Log.d("MVPN-SecureApps", "TunnelledConnection.openConnection(), Opening connection, "
                    + "canTunnel : FALSE");
            return getUnTunnelledConnection();
        }

        Log.d("MVPN-SecureApps", "TunnelledConnection.openConnection(), Opening connection, "
                + "canTunnel : TRUE");
        waitTillTunnelCreated();

        Log.d("MVPN-SecureApps", "TunnelledConnection.openConnection(), Resumed openConnection(), "
                + "canProceed : ");
        // Any state other than TUNNELLED or NOT_REQUIRED yields null.
        final TunnelInitializer.TunnelState tunnelState = mTunnelInitializer.getTunnelState();
        if (tunnelState == TunnelInitializer.TunnelState.TUNNELLED) {
            return getTunnelledConnection();
        } else if (tunnelState == TunnelInitializer.TunnelState.NOT_REQUIRED) {
            return getUnTunnelledConnection();
        }

        return null;
    }

    protected abstract T getTunnelledConnection();

    protected abstract T getUnTunnelledConnection();
}
