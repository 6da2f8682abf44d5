/*
 * Keeps one tri-state flag, the user's acceptance of the gateway certificate, in a private
 * preferences file shared by a single process-wide instance.
 */
package com.pelvaro.mvpn.c;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user accepted the gateway's certificate, kept in the app's settings; null until
 * set.
 */
public class CertAcceptanceStore {
    private static final String PREFERENCES = "mvpn_cert_acceptance";
    private static final String KEY = "certAccepted";
    private static CertAcceptanceStore instance;
    /**
     * Bound to the context of the first getInstance call; later contexts are ignored.
     */
    private final SharedPreferences preferences;

    private CertAcceptanceStore(Context context) {
        preferences = citrix.android.content.Context.getSharedPreferences(context, PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized CertAcceptanceStore getInstance(Context context) {
        if (instance == null) {
            instance = new CertAcceptanceStore(context.getApplicationContext());
        }
        return instance;
    }

    public Boolean getCertAccepted() {
        // Checking for the key first keeps "never asked" (null) apart from an explicit false.
        return preferences.contains(KEY) ? preferences.getBoolean(KEY, false) : null;
    }

    public void setCertAccepted(boolean accepted) {
        // apply writes to disk asynchronously; the in-memory value is visible to getCertAccepted
        // at once.
        preferences.edit().putBoolean(KEY, accepted).apply();
    }
}
