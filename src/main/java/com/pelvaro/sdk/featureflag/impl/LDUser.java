/*
 * Describes the current device and app as a flag-service user, and toString serialises that
 * description to JSON. The Builder collects a context, a configuration bundle and two optional
 * strings. The constructor reads device id, customer id, user name and management mode from the
 * bundle once. Locale, build, package and version details are read again on every toString call.
 * The JSON comes from a small hand-written writer over nested maps, and null strings are stored as
 * empty strings so every listed attribute is present.
 */
package com.pelvaro.sdk.featureflag.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

public class LDUser {
    private static final Logger logger = Logger.getLogger("LDUser");

    private final Context context;
    private final String deviceId;
    private final String customerId;
    private final String userName;
    private final String managementMode;
    private final String managedBy;
    private final String provisioningState;

    private LDUser(Builder builder) {
        this.context = builder.context;
        // The builder key becomes the managedBy attribute and the builder name becomes
        // provisioningState.
        this.managedBy = builder.key;
        this.provisioningState = builder.name;

        Bundle bundle = builder.bundle;
        this.deviceId = getDeviceId(this.context, bundle);
        this.customerId = getCustomerId(bundle);
        // Null when the bundle has no userId; putString then writes an empty name.
        this.userName = bundle.getString("userId");
        // An empty bundle marks the user Unmanaged; any entry at all, even an unrelated one, makes
        // it Managed.
        this.managementMode = bundle.size() == 0 ? "Unmanaged" : "Managed";
    }

    /**
     * Returns null if the package manager can't find the app's own package; the caller then stores
     * "".
     */
    private String getAppVersionName(Context context) {
        String versionName = null;
        String packageName = citrix.android.content.Context.getPackageName(context);
        try {
            PackageInfo pckgInfo = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context), packageName, 0);
            versionName = pckgInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            logger.error("Failed to get app version name: " + packageName);
        }

        return versionName;
    }

    /**
     * A missing or empty deviceId in the bundle falls back to the GUID from
     * AppUtils.getOrCreateDeviceGuid.
     */
    private static String getDeviceId(Context context, Bundle bundle) {
        String deviceId = bundle.getString("deviceId", "");
        return  TextUtils.isEmpty(deviceId) ? AppUtils.getOrCreateDeviceGuid(context) : deviceId;
    }

    /**
     * A missing or empty customerId falls back to "Unmanaged-Sdk".
     */
    private static String getCustomerId(Bundle bundle) {
        String customerId = bundle.getString("customerId", "");
        return  TextUtils.isEmpty(customerId) ? "Unmanaged-Sdk" : customerId;
    }

    /**
     * The top level holds the nested custom map plus key, name and country. Country is a display
     * name such as "United States", localised in the default locale. The custom map's locale field
     * holds the three-letter code instead, such as USA.
     */
    private Map<String, Object> buildUserAttributes() {
        // Standard attributes
        Map<String, Object> user = new ArrayMap<>(4);

        // Uses the first, highest-priority locale of the current configuration.
        Locale locale = citrix.android.content.Context.getResources(context).getConfiguration().getLocales().get(0);
        Map<String, Object> deviceAttributes = buildDeviceAttributes(locale);
        user.put("custom", deviceAttributes);
        putString(user, "key", this.deviceId);
        putString(user, "name", this.userName);
        putString(user, "country", locale.getDisplayCountry());

        return user;
    }

    private Map<String, Object> buildDeviceAttributes(@NonNull Locale locale) {
        // Custom attributes
        Map<String, Object> user = new ArrayMap<>(30);

        // Device attributes
        putString(user, "manufacturer", Build.MANUFACTURER);
        putString(user, "language", locale.getLanguage());
        putString(user, "customerId", this.customerId);
        // The first supported ABI is the device's preferred one.
        putString(user, "cpuAbi", Build.SUPPORTED_ABIS[0]);
        putString(user, "locale", locale.getISO3Country());
        putString(user, "languageVariant", locale.getVariant());
        putString(user, "managementMode", this.managementMode);

        // Build attributes
        putString(user, "product", Build.PRODUCT);
        putString(user, "tags", Build.TAGS);
        putString(user, "type", Build.TYPE);
        putString(user, "board", Build.BOARD);
        putString(user, "brand", Build.BRAND);
        putString(user, "model", Build.MODEL);

        // OS version
        user.put("sdk", Build.VERSION.SDK_INT);
        putString(user, "release", Build.VERSION.RELEASE);

        // Version of the FF SDK
        putString(user, "sdkVersion", "21.9.0");

        // Application information
        putString(user, "appPackageName", citrix.android.content.Context.getPackageName(context));
        putString(user, "appVersion", getAppVersionName(context));

        // Additional attributes
        putString(user, "managedBy", this.managedBy);
        putString(user, "provisioningState", this.provisioningState);

        return user;
    }

    /**
     * Writes a map as JSON. Nested maps recurse, strings are quoted and escaped, and other values
     * are written through their string form. Entries are separated by a comma and a newline. Order
     * follows the map's iteration, which for ArrayMap is not insertion order.
     */
    private static void appendJson(StringBuilder builder, Map<String, Object> map) {
        builder.append('{');
        boolean appendComma = false;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (appendComma) {
                builder.append(',');
                builder.append('\n');
            }

            builder.append('"');
            builder.append(key);
            builder.append('"');
            builder.append(':');
            if (value instanceof Map) {
                appendJson(builder, (Map)value);
            } else if (value instanceof String) {
                builder.append(JSONObject.quote((String) value));
            } else {
                // Non-string values such as the Integer API level are written bare, e.g. "sdk":33,
                // so they stay JSON numbers.
                builder.append(value);
            }

            appendComma = true;
        }

        builder.append('}');
    }

    private static void putString(@NonNull Map<String, Object>map, String key, String value) {
        // Turns null into "" so attributes such as a missing version name still appear in the
        // JSON.
        map.put(key, value == null ? "" : value);
    }

    @NonNull
    @Override
    public String toString() {
        // The attribute maps are rebuilt on each call, so two calls can differ if the
        // configuration or installed version changed in between.
        Map<String, Object> userAttributes = buildUserAttributes();

        StringBuilder builder = new StringBuilder();
        appendJson(builder, userAttributes);

        return builder.toString();
    }

    /**
     * Context and bundle are required. setKey and setName are optional and default to null, which
     * ends up as empty managedBy and provisioningState values.
     */
    public static class Builder {
        private final Context context;
        private final Bundle bundle;

        private String key;
        private String name;

        public Builder(@NonNull Context context, @NonNull Bundle bundle) {
            this.context = context;
            this.bundle = bundle;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public LDUser build() {
            return new LDUser(this);
        }
    }
}
