package com.pelvaro.mvpn.appcert;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelvaro.mvpn.helper.HelperLogger;

/**
 * The app authentication certificate the gateway may ask for. It is kept in the app's private
 * settings file "mvpn_appcert" (keys "pkcs12", Base64, and "password"), where the management
 * side stores it; load reads it from there.
 */
public class CertStore {
    private static final String TAG = "MVPN-CertStore";
    static final String PREFERENCES = "mvpn_appcert";
    private static CertStore instance;
    private Context context;
    private Credential credential;

    private CertStore(Context context) {
        this.context = context;
    }

    public static synchronized CertStore getInstance(Context context) {
        if (instance == null) {
            instance = new CertStore(context.getApplicationContext());
        }
        // Settings are read through the latest application context.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public synchronized Credential getCredential() {
        return credential;
    }

    /** Reads the certificate unless one is held already; force reads it again. */
    public synchronized void load(boolean force) {
        if (credential != null && !force) {
            return;
        }
        SharedPreferences preferences = citrix.android.content.Context.getSharedPreferences(context, PREFERENCES, Context.MODE_PRIVATE);
        String pkcs12 = preferences.getString("pkcs12", null);
        String password = preferences.getString("password", null);
        credential = pkcs12 != null ? new Credential(Base64.decode(pkcs12, Base64.DEFAULT), password) : null;
        HelperLogger.instance.debug5(TAG, "App certificate available: " + (credential != null));
    }

    /**
     * Asked when a handshake failed for want of a client certificate: reads it again (if force or
     * none is held) and tells whether there is one to retry with.
     */
    public boolean requestClientCertificate(Context appContext, boolean isValidationNeeded, boolean force) {
        load(force);
        return getCredential() != null;
    }
}
