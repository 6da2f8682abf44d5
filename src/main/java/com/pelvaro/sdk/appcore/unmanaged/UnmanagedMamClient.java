/*
 * Stands in for the MAM client when the app is unmanaged. Most calls log a warning and then return
 * null, false or UNKNOWN, or report an "Unmanaged app" failure. The constructor builds one tunnel
 * configuration, one secure-storage dictionary and one empty property map, which later calls hand
 * back as they are, and it sets the logging targets through the core SDK. Dictionary access and
 * the feature-flag identity bundle are the only calls that do real work, through
 * SecureStorageDictionary and DeviceIdentifyInfo.
 */
package com.pelvaro.sdk.appcore.unmanaged;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifyInfo;
import com.pelvaro.sdk.appcore.implementation.SecureStorageDictionary;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation used when the app is unmanaged; requests fail or return defaults.
 */
public class UnmanagedMamClient implements IMamClient {

    private static final Logger logger = Logger.getLogger("UnmanagedApp");

    /**
     * This one instance is returned by get, load and refreshTunnelConfiguration, so every caller
     * shares it.
     */
    private final TunnelConfiguration tunnelConfiguration;
    private final SecureStorageDictionary dictionaryApis;
    /**
     * Nothing here fills this map, so getClientProperties always returns the same empty, mutable
     * map. Anything a caller writes into it is seen by later callers.
     */
    private final HashMap<String,String> clientProperties;

    /**
     * The context is used only to reach the core SDK for logging setup and is not kept.
     */
    public UnmanagedMamClient(Context context) {
        tunnelConfiguration = new UnmanagedTunnelConfiguration();
        dictionaryApis = new SecureStorageDictionary();
        clientProperties = new HashMap<>();
        CoreSdk.getInstance(context).loggingSetTargets(3);
    }

    /**
     * With a callback, onFailure runs at once on the calling thread and null is returned. Without
     * one, the results carrying the exception are returned. For example,
     * authenticateToGateway(ctx, null) returns results whose mamSdkException is set.
     */
    private MamSdkResults failUnmanaged(MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        results.mamSdkException = new MamSdkException("Unmanaged app");
        if (callback != null) {
            results.mamSdkException = new MamSdkException("Unmanaged app");
            callback.onFailure(results);
            results = null;
        }
        return results;
    }

    /**
     * Returns the event unchanged.
     */
    @Override
    public String authEventFilter(String glEvent) { return glEvent; }

    @Override
    public MamSdkResults authenticateToGateway(@NonNull Context context, @Nullable MamSdkCallback callback) {
        logger.warning("authenticateToGateway");
        return failUnmanaged(callback);
    }

    /**
     * The handler is ignored, so the failure reaches the callback directly on the caller's thread
     * instead of being posted.
     */
    @Override
    public void enroll(@NonNull Context context, @Nullable Handler handler, @NonNull String enrollUrl, @NonNull MamSdkCallback callback) {
        logger.warning("enroll");
        failUnmanaged(callback);
    }

    @Override
    public List<String> getAGFQDNList(@NonNull Context context) {
        logger.warning("getAGFQDNList");
        return null;
    }

    @Override
    public Bundle getCert(@NonNull Context context, boolean retrieveRootCert) {
        logger.warning("getCert");
        return null;
    }

    @Override
    public Map<String, String> getClientProperties() {
        logger.warning("getClientProperties");
        return clientProperties;
    }

    @Override
    public MamState.MAMClientType getClientType() {
        logger.warning("getClientType, return = UNKNOWN");
        return MamState.MAMClientType.UNKNOWN;
    }

    /**
     * Dictionary storage still works when unmanaged because it goes through secure storage rather
     * than a managing client.
     */
    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionaryApis;
    }

    /**
     * DeviceIdentifyInfo builds the device id and customer id bundle and caches the hashed device
     * id after the first call.
     */
    @Override
    public Bundle getFeatureFlagsIdentityBundle(@NonNull Context context) {
        return DeviceIdentifyInfo.buildIdentityBundle(context);
    }

    @Override
    public Bundle getTranslatedUrl(@NonNull Context context, @NonNull String url, boolean isSecureApp, boolean sendCerts) {
        logger.warning("getTranslatedUrl");
        return null;
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration(@NonNull Context context) {
        logger.warning("getTunnelConfiguration");
        return tunnelConfiguration;
    }

    @Override
    public String getUserName(Context context) {
        logger.warning("getUserName returning null while unmanmaged!");
        return null;
    }

    @Override
    public boolean isManaging() {
        logger.warning("isManaging");
        return false;
    }

    @Override
    public TunnelConfiguration loadTunnelConfiguration(@NonNull Context context) {
        logger.warning("loadTunnelConfiguration");
        return tunnelConfiguration;
    }

    /**
     * Nothing is sent to the messenger, so a caller waiting on it gets no reply.
     */
    @Override
    public void login(@NonNull Context context, @NonNull Messenger messenger) {
        logger.warning("login");
    }

    @Override
    public void refreshClientProperties(@NonNull Context context, @NonNull MamSdkCallback callback) {
        logger.warning("refreshClientProperties");
        failUnmanaged(callback);
    }

    @Override
    public void refreshDeviceState(@NonNull Context context, @NonNull MamSdkCallback callback) {
        logger.warning("refreshDeviceState");
        failUnmanaged(callback);
    }

    @Override
    public void refreshPolicies(@NonNull Context context, @NonNull MamSdkCallback callback) {
        logger.warning("refreshPolicies");
        failUnmanaged(callback);
    }

    @Override
    public void refreshResources(@NonNull Context context, @NonNull MamSdkCallback callback) {
        logger.warning("refreshResources");
        failUnmanaged(callback);
    }

    @Override
    public void refreshSTATicket(@NonNull Context context, @Nullable MamSdkCallback callback) {
        logger.warning("refreshSTATicket");
        failUnmanaged(callback);
    }

    /**
     * Returns the shared instance without reloading anything.
     */
    @Override
    public TunnelConfiguration refreshTunnelConfiguration(@NonNull Context context) {
        logger.warning("refreshTunnelConfiguration");
        return tunnelConfiguration;
    }

    @Override
    public Bundle revokeCert(@NonNull Context context, boolean revoke, String certThumbPrint) {
        logger.warning("revokeCert");
        return null;
    }

    /**
     * The given configuration is neither stored nor used, so later getTunnelConfiguration calls
     * still return the instance built in the constructor.
     */
    @Override
    public void saveTunnelConfiguration(@NonNull Context context, @NonNull TunnelConfiguration tunnelConfiguration) {
        logger.warning("saveTunnelConfiguration");
    }

    /**
     * No activity is started. False tells the caller that nothing was launched.
     */
    @Override
    public boolean startSTATicketActivityForResult(@NonNull Activity activity, int replyCode) {
        logger.warning("startSTATicketActivityForResult");
        return false;
    }

    @Override
    public boolean syncState(@NonNull Context context) {
        logger.warning("syncState");
        return false;
    }

    /**
     * As with enroll, the handler is ignored and the failure is delivered on the caller's thread.
     */
    @Override
    public void unenroll(@NonNull Context context, @Nullable Handler handler, @NonNull MamSdkCallback callback) {
        logger.warning("unenroll");
        failUnmanaged(callback);
    }
}
