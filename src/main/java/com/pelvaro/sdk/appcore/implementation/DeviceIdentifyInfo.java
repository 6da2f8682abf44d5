package com.pelvaro.sdk.appcore.implementation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;

public class DeviceIdentifyInfo {

    private static final Logger logger = Logger.getLogger("MDX-LDIdentifyInfo");

    /**
     * Holds the hashed id for the life of the process. An empty result is not kept, so it is
     * computed again on the next call.
     */
    private static String cachedDeviceId = null;
    /**
     * This class never reassigns it, so every identity bundle carries this value.
     */
    private static String customerId = "Unmanaged-customer";

    // Hard coded value for the customer ID.
    public static synchronized String getCustomerId() {
        return customerId;
    }

    /**
     * Reads the Android ID, falling back to the telephony device id and then the serial number,
     * and returns its hash.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String readDeviceId(Context context) {
        String id = Settings.Secure.getString(
                citrix.android.content.Context.getContentResolver(context), Settings.Secure.ANDROID_ID);
        // If device id is empty or equal to the known buggy value
        if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
            try {
                TelephonyManager telephonyManager =
                        (TelephonyManager) citrix.android.content.Context.getSystemService(context, Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    id = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                logger.debug1("Error in TelephonyManager.getLDDeviceId().", e);
            }
        }
        // Checked again because the telephony lookup may throw, return null, or return the same
        // rejected value.
        if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
            id = Build.SERIAL;
        }
        // Empty when all three sources fail, so callers get an empty id rather than an exception.
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        try {
            CryptoAPI cryptoAPI = CryptoAPI.getInstance(context, CryptoAPI.CryptoType.CITRIX_CRYPTO);
            // Only the hash is returned, never the raw identifier.
            String cryptoId = cryptoAPI.getHashValue(id);
            return cryptoId;
        } catch (CryptoException ce) {
            logger.critical("Failed to generate crypto hash of deviceId = " + id);
            // A hash failure gives an empty id, which getDeviceId does not cache.
            return "";
        }
    }

    /**
     * Builds the Bundle with feature flags identity keys i.e. both device id and customer id
     *
     * @param context the context
     * @return the Bundle with the feature flags identity keys
     */
    public static Bundle buildIdentityBundle(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", getDeviceId(context));
        bundle.putString("customerId", getCustomerId());
        return bundle;
    }

    /**
     * Returns the hashed device identifier, computing and caching it on first use.
     *
     * @param context the context
     * @return the hashed device identifier, or an empty string if none is available
     */
    public static synchronized String getDeviceId(Context context) {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = fetchDeviceId(context);
        }
        return cachedDeviceId;
    }

    private static String fetchDeviceId(Context context) {
        // A context is needed only when nothing is cached, because getDeviceId returns a cached id
        // without calling this.
        if (context == null) {
            throw new IllegalStateException("getLDDeviceId requires a Context");
        }
        return readDeviceId(context);
    }
}
