/*
 * Declares every operation the SDK hands to its management client: enrolment and unenrolment,
 * gateway sign-on, certificates, refreshes of policies, resources, properties and device state,
 * URL translation, dictionaries and the tunnel configuration. Each implementation decides how
 * these are carried out, and callers see only these signatures.
 */
package com.pelvaro.sdk.appcore.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;

import java.util.List;
import java.util.Map;

/**
 * What a management client (the management app, the enrolment service, or none) does for the
 * SDK. MamSdk picks one for the management mode and forwards to it.
 */
public interface IMamClient
{
    String authEventFilter(String event);

    /**
     * The results come back as the return value, and the callback is optional and may be null.
     */
    MamSdkResults authenticateToGateway(@NonNull Context context, @Nullable MamSdkCallback callback);

    /**
     * The handler and the user hint may be null, but the callback may not.
     */
    void enroll(@NonNull Context context, @Nullable Handler callerThreadHandler, @Nullable String userHint, @NonNull MamSdkCallback callback);

    List<String> getAGFQDNList(@NonNull Context context);

    Bundle getCert(@NonNull Context context, boolean allowAuth);

    Map<String, String> getClientProperties();

    /**
     * Uses the same enum that MamState stores as its client type.
     */
    MamState.MAMClientType getClientType();

    /**
     * Dictionary operations are reached through this object, not through this interface.
     */
    IMdxDictionary getDictionaryAPIs();

    Bundle getFeatureFlagsIdentityBundle(@NonNull Context context);

    Bundle getTranslatedUrl(@NonNull Context context, @NonNull String originalUrl, boolean isForward, boolean waitForLogin);

    /**
     * TunnelConfiguration.getInstance goes through MamSdk to reach the current client's
     * configuration by this method.
     */
    TunnelConfiguration getTunnelConfiguration(@NonNull Context context);

    String getUserName(Context context);

    boolean isManaging();

    TunnelConfiguration loadTunnelConfiguration(@NonNull Context context);

    void login(@NonNull Context context, @NonNull Messenger result);

    void refreshClientProperties(@NonNull Context context, @NonNull MamSdkCallback callback);

    void refreshDeviceState(@NonNull Context context, @NonNull MamSdkCallback callback);

    void refreshPolicies(@NonNull Context context, @NonNull MamSdkCallback callback);

    void refreshResources(@NonNull Context context, @NonNull MamSdkCallback callback);

    void refreshSTATicket(@NonNull Context context, @NonNull MamSdkCallback callback);

    TunnelConfiguration refreshTunnelConfiguration(@NonNull Context context);

    Bundle revokeCert(@NonNull Context context, boolean removeKey, String thumbprint);

    void saveTunnelConfiguration(@NonNull Context context, @NonNull TunnelConfiguration tunnelConfiguration);

    boolean startSTATicketActivityForResult(@NonNull Activity activity, int requestCode);

    boolean syncState(@NonNull Context context);

    void unenroll(@NonNull Context context, @Nullable Handler callerThreadHandler, @NonNull MamSdkCallback callback);
}
