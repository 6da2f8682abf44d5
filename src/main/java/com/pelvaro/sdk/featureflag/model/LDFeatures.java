/*
 * Keeps flag values and their expiry time. save writes both to private preferences, with the flags
 * stored as one JSON object string. load reads them back and rebuilds an instance. getFeatureFlag
 * turns a missing key into NOT_AVAILABLE instead of DISABLED.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The flags fetched for this device and the time they expire, kept in the app's preferences.
 */
public class LDFeatures {
    private static final String PREFERENCES = "com.pelvaro.sdk.featureflag";
    private static final String KEY_EXPIRY_TIME = "expiryTime";
    private static final String KEY_FLAGS = "flags";

    private final long expiryTime;
    private final Map<String, Boolean> flags;

    public LDFeatures(long expiryTime, Map<String, Boolean> flags) {
        this.expiryTime = expiryTime;
        // Copied, so later changes to the caller's map do not alter these flags.
        this.flags = new HashMap<>(flags);
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public FeatureFlagStatus getFeatureFlag(String key) {
        Boolean value = flags.get(key);
        if (value == null) {
            return FeatureFlagStatus.NOT_AVAILABLE;
        }
        return value ? FeatureFlagStatus.ENABLED : FeatureFlagStatus.DISABLED;
    }

    public void save(Context context) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a failed write is not reported here.
        preferences(context).edit()
                .putLong(KEY_EXPIRY_TIME, expiryTime)
                .putString(KEY_FLAGS, new JSONObject(flags).toString())
                .apply();
    }

    /** The flags saved last, or null when none are (or they can't be read). */
    public static LDFeatures load(Context context) {
        SharedPreferences preferences = preferences(context);
        String stored = preferences.getString(KEY_FLAGS, null);
        // Only the flags string decides whether anything was saved; a stored expiry time without
        // flags still gives null.
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Map<String, Boolean> flags = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getBoolean throws when a value cannot be read as a boolean, so one bad entry
                // makes the whole load return null.
                flags.put(key, json.getBoolean(key));
            }
            // A missing expiry time reads as 0.
            return new LDFeatures(preferences.getLong(KEY_EXPIRY_TIME, 0), flags);
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return citrix.android.content.Context.getSharedPreferences(context, PREFERENCES, Context.MODE_PRIVATE);
    }
}
