package com.pelvaro.mvpn.security;

import android.content.Context;

import com.pelvaro.mvpn.appcert.CertStore;
import com.pelvaro.mvpn.appcert.Credential;
import com.pelvaro.mvpn.cert.ClientCertKeyManager;
import com.pelvaro.mvpn.helper.HelperLogger;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Key managers from the app's client certificate (CertStore) and the platform's trust managers,
 * checked against the pinned keys, for the gateway connections of both tunnel stacks.
 */
public class CertificateProvider {
    private static final String TAG = "MVPN-CertProvider";

    private CertificateProvider() {
    }

    /** True when a client certificate is held, after loading it if none was (or if reload). */
    public static boolean isConfigured(Context context, boolean reload) {
        CertStore.getInstance(context).load(reload);
        return CertStore.getInstance(context).getCredential() != null;
    }

    /**
     * Key managers that offer the app's client certificate, each a ClientCertKeyManager; null
     * when there is none or it cannot be opened.
     */
    public static KeyManager[] createKeyManagers(Context context, String host) {
        Credential credential = CertStore.getInstance(context).getCredential();
        if (credential == null || credential.getPkcs12Data() == null) {
            return null;
        }
        try {
            char[] password = credential.getPassword() != null ? credential.getPassword().toCharArray() : new char[0];
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(credential.getPkcs12Data()), password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password);
            KeyManager[] managers = factory.getKeyManagers();
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509KeyManager) {
                    ClientCertKeyManager manager = new ClientCertKeyManager((X509KeyManager) managers[i]);
                    manager.setTargetHost(host);
                    managers[i] = manager;
                }
            }
            return managers;
        } catch (Exception e) {
            HelperLogger.instance.error(TAG, "Cannot open the client certificate: " + e.getMessage());
            return null;
        }
    }

    public static KeyManager[] getKeyManagers(Context context, String host) {
        return createKeyManagers(context, host);
    }

    /** The platform's trust managers, each behind a DelegatingTrustManager. */
    public static X509TrustManager[] getTrustManagers(Context context, String host) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] platform = factory.getTrustManagers();
            return new X509TrustManager[]{new DelegatingTrustManager(platform, host)};
        } catch (Exception e) {
            HelperLogger.instance.error(TAG, "No platform trust managers: " + e.getMessage());
            return new X509TrustManager[0];
        }
    }
}
