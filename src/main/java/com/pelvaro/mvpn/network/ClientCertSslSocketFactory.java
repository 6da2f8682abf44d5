package com.pelvaro.mvpn.network;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.mitm.MitmLogger;
import com.pelvaro.mvpn.security.CertificateProvider;
import com.pelvaro.mvpn.security.DelegatingTrustManager;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A {@link SSLSocketFactory} used to provide client certificates during the SSL handshake
 */
public class ClientCertSslSocketFactory extends SSLSocketFactory {

    /**
     * Built once. Later getInstance calls return it and ignore their context and configuration
     * arguments.
     */
    private static ClientCertSslSocketFactory instance = null;
    private static final MitmLogger logger = MitmLogger.getInstance();

    private final SSLSocketFactory delegate;
    private final TunnelConfiguration tunnelConfiguration;

    /**
     * Used only by setKeyManagers and getKeyManagers. The SSL context keeps the key managers
     * loaded in the constructor.
     */
    private KeyManager[] keyManagers;

    private ClientCertSslSocketFactory(Context context, TunnelConfiguration configuration) throws TunnelException {
        try {
            // Must be assigned before getTrustManagers runs below, since that method reads it.
            tunnelConfiguration = configuration;
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // The trust managers passed here may be null when no platform default could be loaded.
            citrix.javax.net.ssl.SSLContext.init(sslContext, loadKeyManagers(context), getTrustManagers(), null);

            delegate = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any setup failure, including TLSv1.2 being unavailable, surfaces as a
            // TunnelException wrapping the cause.
            throw new TunnelException(e);
        }
    }

    public static synchronized ClientCertSslSocketFactory getInstance(Context context, TunnelConfiguration configuration) throws TunnelException {
        if (instance == null) {
            instance = new ClientCertSslSocketFactory(context, configuration);
        }

        return instance;
    }

    /**
     * Loads the key managers using a {@link CertificateProvider}.
     *
     * @param context the context used to load the key managers
     * @return key managers
     */
    private KeyManager[] loadKeyManagers(Context context) {
        return CertificateProvider.createKeyManagers(context, null);
    }

    /**
     * Loads the default trust managers from the Android trust store.
     *
     * @return trust managers
     */
    private TrustManager[] loadDefaultTrustManagers() {
        logger.warningMasked("MITMv2-ClientCertSslSf", "Tunnel configuration did not provide the necessary settings to validate client certs...", null);
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store initialises the factory from the platform default trust store.
            trustManagerFactory.init((KeyStore) null);
            logger.warningMasked("MITMv2-ClientCertSslSf", "Using pre-existing trust managers.", null);
            return trustManagerFactory.getTrustManagers();

        } catch(IllegalStateException | NoSuchAlgorithmException | KeyStoreException e) {
            logger.warningMasked("MITMv2-ClientCertSslSf", "No trust managers found.", null);
            // On failure null is returned, and callers hand it on unchanged as the trust managers.
            return null;
        }
    }

    public void setKeyManagers(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    public KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    /**
     * Creates trust managers from the given PKCS12 key store and password
     *
     * @param keyStoreBytes the PKCS12 key store content
     * @param passwordChars the key store password
     * @return trust manager
     */
    @VisibleForTesting
    public TrustManager[] createTrustManagers(byte[] keyStoreBytes, char[] passwordChars) {
        // Any failure, including null bytes, a wrong password or malformed PKCS12 content, falls
        // back to the platform default trust managers.
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(keyStoreBytes);
            KeyStore keyStore = KeyStore.Builder.newInstance("PKCS12", null,
                                                             new KeyStore.PasswordProtection(passwordChars)).getKeyStore();
            // The same password protects the store and unlocks it on load.
            keyStore.load(is, passwordChars);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // All of the factory's trust managers are wrapped in a single DelegatingTrustManager.
            return new X509TrustManager[] {new DelegatingTrustManager(trustManagerFactory.getTrustManagers(), null)};

        } catch (Exception e) {
            // If anything goes wrong with the above processing this method will default to the exception path
            return loadDefaultTrustManagers();
        }
    }

    /**
     * Returns the trust managers used for client cert trust validation. The following describes the work flow which
     * determines how the trust managers are created:
     * <ol>
     * <li>If tunnel configuration settings are available then they are used as the source of the trust managers used
     * for client cert trust validation.</li>
     * <li>If tunnel configuration settings are unset or unavailable then the system default trust
     * managers are used for client cert trust validation.</li>
     * </ol>
     *
     * @return array of trust managers
     */
    public TrustManager[] getTrustManagers() {
        TrustManager[] trustManagers;

        // All three must be non-null to use the configuration. An unusable store still falls back
        // to the defaults inside createTrustManagers.
        if (tunnelConfiguration != null && tunnelConfiguration.getUserAcceptedCertKeyStore() != null &&
            tunnelConfiguration.getUserAcceptedCertKeyStorePassword() != null) {

            trustManagers = createTrustManagers(tunnelConfiguration.getUserAcceptedCertKeyStore(),
                                                tunnelConfiguration.getUserAcceptedCertKeyStorePassword());

            logger.infoMasked("MITMv2-ClientCertSslSf", "Using tunnel configuration settings to validate client certs.", null);
        } else {
            trustManagers = loadDefaultTrustManagers();
        }

        return trustManagers;
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        // Every socket and cipher method forwards to the delegate built from the TLSv1.2 context.
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(delegate, s, i);
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(delegate, s, i, inetAddress, i2);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(delegate, inetAddress, i);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(delegate, inetAddress, i, inetAddress2, i2);
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        return citrix.javax.net.ssl.SSLSocketFactory.createSocket(delegate, socket, s, i, b);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return citrix.javax.net.ssl.SSLSocketFactory.getDefaultCipherSuites(delegate);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return citrix.javax.net.ssl.SSLSocketFactory.getSupportedCipherSuites(delegate);
    }
}
