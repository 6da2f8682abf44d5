/*
 * Registry of the feature flags the app knows, built once from the Features enum into a map from
 * flag key to enum entry. LaunchDarkly uses hasFeature to drop flags the server sends that are not
 * listed, getFeatures for a flag's display name and UI status, and canHaveUserInteraction to
 * decide whether disabling a flag may show a dialog. Lookups of keys that are not listed log a
 * warning and yield UNKNOWN.
 */
package com.pelvaro.browser.launchdarkly;

import android.content.Context;

import com.pelvaro.Log;
import com.pelvaro.browser.R;

import java.util.HashMap;

public class LaunchDarklyFeatures {
    private static final String TAG = "LaunchDarklyFeatures";
    private static LaunchDarklyFeatures sInstance;
    private final HashMap<String, Features> mCurrentFeatures = new HashMap<>();

    /**
     * Built on the first call; its map is filled once in the constructor and not changed
     * afterwards.
     */
    public static LaunchDarklyFeatures getInstance() {
        if (sInstance == null) {
            sInstance = new LaunchDarklyFeatures();
        }

        return sInstance;
    }

    private LaunchDarklyFeatures() {
        Features[] features = Features.values();
        for (Features feature : features) {
            addFeatureToHashMap(feature);
        }

        // Features.toString returns the key, so this logs entries such as
        // "cxm-39546-ga-screen-events=cxm-39546-ga-screen-events".
        Log.d(TAG, mCurrentFeatures.toString());
    }

    private void addFeatureToHashMap(Features feature) {
        mCurrentFeatures.put(feature.getKey(), feature);
    }

    /**
     * Never returns null: a key that is not listed, such as "foo", gives UNKNOWN.
     * "_unknown_feature" is itself in the map, so it is returned as a listed feature.
     */
    public Features getFeatures(String key) {
        if (mCurrentFeatures.containsKey(key)) {
            return mCurrentFeatures.get(key);
        } else {
            Log.w(TAG, "The requested feature is not defined : " + key);
            return Features.UNKNOWN;
        }
    }

    boolean hasFeature(String key) {
        return mCurrentFeatures.containsKey(key);
    }

    /**
     * @param featureName Name of the feature to check whether user
     *                    should be notified or not.
     * @return TRUE to notify user; currently always TRUE.
     */
    public boolean canHaveUserInteraction(Context context, String featureName) {
        return true;
    }

    /**
     * Each entry holds the server flag key, a display-name string resource, whether disabling it
     * may show the dialog, and a value read through getFedRampFeatureValue. Keys are matched
     * case-sensitively as HashMap keys, so mixed-case names such as "CXM-90982-webview-proxy-auth"
     * must match the server exactly. Adding an entry here is enough for hasFeature to accept it.
     */
    public enum Features {
        // New Features need to be added in this class with the appropriate string resources defined
        GOOGLE_ANALYTICS_VERBOSE_EVENTS("cxm-39546-ga-verbose-events", R.string.launch_darkly_non_ui_feature_string, false /*is UI feature*/, false),
        GOOGLE_ANALYTICS_IMPORTANT_AND_FREQUENT_EVENTS("cxm-39546-ga-important-and-frequent-events", R.string.launch_darkly_non_ui_feature_string, false /*is UI feature*/, false),
        GOOGLE_ANALYTICS_SCREEN_EVENTS("cxm-39546-ga-screen-events", R.string.launch_darkly_non_ui_feature_string, false /*is UI feature*/, false),
        LOCATION_PERMISSION_WORKAROUND("cxm-46098-location-permission-callback-workaround", R.string.launch_darkly_non_ui_feature_string, false /*is UI feature*/, true),
        NGS_HOST_UNREACHABLE("CXM-94309-ngs-host-not-reachable", R.string.launch_darkly_non_ui_feature_string, false /*is UI feature*/, false),
        START_TUNNEL_DIALOG("CXM-94307-start-tunnel-dialog-SW", R.string.launch_darkly_non_ui_feature_string, false /*is UI feature*/, false),
        WEBVIEW_PROXY_AUTH("CXM-90982-webview-proxy-auth", R.string.launch_darkly_non_ui_feature_string, false /*is UI feature*/, true),
        INCORRECT_DOWNLOAD_FILE_NAME("CXM-97067-incorrect-download-file-name", R.string.launch_darkly_non_ui_feature_string, false /*is UI feature*/, false),
        UNKNOWN("_unknown_feature", R.string.launch_darkly_feature_unknown, false /*is UI feature*/, false);
        private int displayNameResourceId;
        private String key;
        private boolean isUiFeature;
        private boolean fedRampFeatureValue;

        Features(String key, int displayNameResourceId, boolean isUi, boolean fedRampFeatureValue) {
            this.key = key;
            this.isUiFeature = isUi;
            this.displayNameResourceId = displayNameResourceId;
            this.fedRampFeatureValue = fedRampFeatureValue;
        }

        public String getKey() {
            return key;
        }

        public int getDisplayNameResourceId() {
            return displayNameResourceId;
        }

        public boolean isUIFeature() {
            return isUiFeature;
        }

        public boolean getFedRampFeatureValue() { return fedRampFeatureValue; }

        @Override
        public String toString() {
            return key;
        }
    }
}
