/*
 * Keeps one process-wide set of feature flags. The first getInstance call loads the stored
 * LDFeatures, and getFeatureFlag and isExpired read that set. refresh builds a user, fetches flags
 * over HTTP, stamps them with a one-day expiry, saves them and posts usage events. All of this
 * blocks the calling thread.
 */
package com.pelvaro.sdk.featureflag.impl;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.LDFeatures;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FeatureFlagManager {
    private static final Logger logger = Logger.getLogger("FFAPI-IMPL");
    /**
     * One day (86,400,000 ms) is added to the fetch time to get the expiry of each refreshed set.
     */
    private static final long refreshIntervalMillis = TimeUnit.DAYS.toMillis(1);

    @VisibleForTesting
    /*package */ LDFeatures features;
    private static FeatureFlagManager instance;

    private FeatureFlagManager(Context context) {
        features = LDFeatures.load(context);
    }

    /**
     * The context is used only on the first call; later calls get the same instance whatever
     * context they pass.
     */
    public static synchronized FeatureFlagManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureFlagManager(context);
        }
        return instance;
    }

    public FeatureFlagStatus getFeatureFlag(String key) {
        if (features == null) {
            return FeatureFlagStatus.NOT_AVAILABLE;
        } else {
            return features.getFeatureFlag(key);
        }
    }

    public boolean isExpired() {
        if (features == null) {
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            // Only a time strictly after the expiry counts, so a set fetched at T is still fresh
            // at exactly T + 86,400,000 ms.
            return currentTime > features.getExpiryTime();
        }
    }

    public boolean refresh(final Context context, final Bundle bundle, String deviceId, String customerId) {
        // The device id goes in as the builder key and the customer id as its name; LDUser emits
        // these as managedBy and provisioningState.
        LDUser user = new LDUser.Builder(context, bundle).setKey(deviceId).setName(customerId).build();
        return refreshFromClient(context, new LDHttpClient(user));
    }

    @VisibleForTesting
    /*package */ boolean refreshFromClient(Context context, LDHttpClient client) {
        logger.enter("refresh feature flags.");

        try {
            Map<String, Boolean> flags = client.fetchFlags();
            long expiryTime = System.currentTimeMillis() + refreshIntervalMillis;
            // The set is replaced and saved before events are posted, so if postEvents throws, the
            // new flags stay in use and stored while this method returns false.
            features = new LDFeatures(expiryTime, flags);
            features.save(context);
            client.postEvents(flags);

            return true;
        } catch (FeatureFlagException e) {
            logger.error("Failed to refresh Feature Flags", e);
        } finally {
            logger.exit("refresh feature flags.");
        }

        return false;
    }
}
