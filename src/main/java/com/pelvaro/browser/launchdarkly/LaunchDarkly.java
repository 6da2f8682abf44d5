/*
 * Wraps a LaunchDarklyProvider in a lazily created singleton whose inner callback gives the
 * provider identity values, a cached feature map, refresh timestamps and listener notifications.
 * init and initAndCheck start a feature update, and both skip it when Util.isFedRampCustomer is
 * true. The provider hands fetched flags back through saveFeatures, which reconciles them with the
 * static sFeatureMap and writes the changes to the content provider as one batch. initAndCheck
 * then shows, on the UI thread, a dialog for each stored feature flagged for change handling and
 * clears that flag in storage. Readers get values through getFeatureValue, and listeners register
 * per feature key.
 */
package com.pelvaro.browser.launchdarkly;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.PreferencesActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.database.Feature;
import com.pelvaro.launchdarkly.LDFeature;
import com.pelvaro.launchdarkly.LDFeaturesEval;
import com.pelvaro.launchdarkly.LaunchDarklyProvider;
import com.pelvaro.mdx.common.MDXDictionary;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.util.Util;
import com.pelvaro.worx.sdk.MDXApplication;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LaunchDarkly {
    private static final String LAUNCH_DARKLY_MOBILE_KEY_MAIN = "LAUNCH_DARKLY_MOBILE_KEY_MAIN_PLACEHOLDER";
    private static final String LAUNCH_DARKLY_MOBILE_KEY_DEV = "LAUNCH_DARKLY_MOBILE_KEY_DEV_PLACEHOLDER";
    private static final String LAUNCH_DARKLY_MOBILE_KEY_PRODUCTION = "LAUNCH_DARKLY_MOBILE_KEY_PRODUCTION_PLACEHOLDER";
    /**
     * The key handed to the provider through getMobileKey; of the three key constants, only the
     * production one is selected here.
     */
    private static final String LAUNCH_DARKLY_MOBILE_KEY = LAUNCH_DARKLY_MOBILE_KEY_PRODUCTION;
    /**
     * 2 h = 2 * 60 * 60 * 1000 = 7,200,000 ms; exposed through LAUNCH_DARKLY_FEATURE_REFRESH_TIME
     * and returned as the provider's cache timeout.
     */
    private static final long LAUNCH_DARKLY_FEATURE_REFRESH_TIME_2_HRS = 7200000L; // 2 hr in milliseconds
    public static final long LAUNCH_DARKLY_FEATURE_REFRESH_TIME = LAUNCH_DARKLY_FEATURE_REFRESH_TIME_2_HRS;
    /**
     * 15 * 60 * 1000 = 900,000 ms.
     */
    private static final long LAUNCH_DARKLY_FEATURE_REFRESH_TIME_15_MINS = 15 * 60 * 1000L;
    private static final String TAG = "LaunchDarkly";
    /**
     * Used as the provider's unique key whenever the device id is null or empty, for example when
     * the app is neither managed nor wrapped.
     */
    private static final String DEFAULT_UNIQUE_KEY = "SecureWebDefault";
    private static LaunchDarkly sInstance;
    /**
     * In-memory copy of the last refresh time; 0 means it has not been set in this process yet, so
     * the callback falls back to the stored preference.
     */
    private long mLastFeatureRefreshTime = 0L;
    /**
     * Set to false at the start of the constructor and to true only after the provider exists;
     * getFeatureValue returns null while it is false.
     */
    private static boolean sIsLDInitialised;

    private static final String LAST_FEATURE_UPDATE_TIME = "lastFeatureUpdateTime";
    /**
     * Filled only in the constructor and may all stay null; the user id is only read from the
     * dictionary on the managed path.
     */
    private String mMDXUserDictionaryUserId, mMDXUserDictionaryDeviceId, mMDXUserDictionaryCustomerId;
    private SharedPreferences mPreference;
    /**
     * Shared feature cache keyed by feature name. The reference itself is replaced by
     * getCachedFeatureValues and saveFeatures, so every access goes through sFeatureMapLock rather
     * than locking on the map.
     */
    private static HashMap<String, Feature> sFeatureMap = new HashMap<>();
    /**
     * A fixed lock object is needed because sFeatureMap is reassigned; two threads locking on
     * different map instances would not exclude each other.
     */
    private static final Object sFeatureMapLock = new Object();
    private LaunchDarklyProvider mLaunchDarklyProvider;

    /**
     * The keys below label the device and build properties that addCustomProperties puts into the
     * provider's custom bundle.
     */
    private static final String TAG_APP_VERSION = "AppVersion";
    private static final String TAG_VERSION_CODE = "VersionCode";
    private static final String TAG_VERSION_SDK = "API Level";
    private static final String TAG_OS_VERSION = "OS Version";
    private static final String TAG_DEVICE_MANUFACTURER = "Manufacturer";
    private static final String TAG_DEVICE_MODEL = "Model";
    private static final String TAG_DEVICE_BRAND = "Brand";
    private static final String TAG_DEVICE_PRODUCT = "Product";
    private static final String TAG_DEVICE_BOARD = "Board";
    private static final String TAG_CUSTOMER_ID = "CustomerID";
    private static final String TAG_DEPLOYMENT_TYPE = "DeploymentType";
    private static final String DEPLOYMENT_TYPE_PLAYSTORE = "Playstore";
    private static final String DEPLOYMENT_TYPE_ENTERPRISE = "Enterprise";


    //Features map for listener
    private static final HashMap<String, ArrayList<LaunchDarklyFeatureChangeListener>> mListenerHashMap = new HashMap<>();
    /**
     * Double-checked lazy creation under the class lock, so at most one instance is built even if
     * several threads call at once; the context of the first caller is the one the instance is
     * built with.
     */
    public static LaunchDarkly getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LaunchDarkly.class) {
                if (sInstance == null) {
                    sInstance = new LaunchDarkly(context);
                }
            }
        }

        return sInstance;
    }

    public static boolean isLDInitialised() {
        return sIsLDInitialised;
    }
    /**
     * Picks the identity source in order: a managed app reads userId, deviceId and customerId from
     * the "MDXUserDictionary" dictionary; a wrapped or MdxWorx-managed app gets generated device
     * and customer ids but no user id; otherwise all three stay null.
     */
    private LaunchDarkly(Context context) {
        Log.d(TAG, "Creating LaunchDarkly instance");
        sIsLDInitialised = false;
        if(MDXApplication.isManaged(context)) {
            MDXDictionary dictionary = MDXDictionary.find(context, "MDXUserDictionary");
            if (dictionary != null) {
                mMDXUserDictionaryUserId = dictionary.bundle.getString("userId");
                mMDXUserDictionaryDeviceId = dictionary.bundle.getString("deviceId");
                mMDXUserDictionaryCustomerId = dictionary.bundle.getString("customerId");
                Log.d(TAG, "MdxUserDictionary is non empty, UserId : " + mMDXUserDictionaryUserId + ", DeviceId : " + mMDXUserDictionaryDeviceId + ", CustomerId : " + mMDXUserDictionaryCustomerId);
            } else {
                Log.d(TAG, "MdxUserDictionary is empty");
            }
        } else if (MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged()){
            Log.d(TAG, "Fetching LaunchDarkly deviceId and customerId using MDXApplication APIs as the app is wrapped but not managed.");
            mMDXUserDictionaryDeviceId = MDXApplication.getGeneratedDeviceId(context);
            mMDXUserDictionaryCustomerId = MDXApplication.getGeneratedCustomerId(context);
        } else {
            Log.d(TAG, "App is not wrapped. Not fetching LaunchDarkly attributes.");
        }
        // Preferences come from the application object, not from the passed context, so the
        // refresh time is always stored in the same place.
        mPreference = ((MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext()).getPrefsInstance();

        LaunchDarklyCallback callback = new LaunchDarklyCallback();
        // The provider does all fetching; everything it needs from the browser comes through this
        // callback object.
        mLaunchDarklyProvider = new LaunchDarklyProvider(context, callback);
        sIsLDInitialised = true;
    }

    /**
     * Inner, not static, so its methods can read the identity fields, mPreference and
     * mLastFeatureRefreshTime of the enclosing singleton.
     */
    private class LaunchDarklyCallback implements LaunchDarklyProvider.Callback {
        @Override
        public long getFeatureCacheTimeout() {
            return LAUNCH_DARKLY_FEATURE_REFRESH_TIME;
        }

        @Override
        public HashMap<String, Object> getCachedFeatureValues(Context context) {
            synchronized (sFeatureMapLock) {
                sFeatureMap = Feature.getFeatures(context);
                HashMap<String, Object> cachedFeaturesMap = new HashMap<>();
                if (sFeatureMap != null) {
                    Set<String> keys = sFeatureMap.keySet();
                    for (String key : keys) {
                        Feature temp = sFeatureMap.get(key);
                        if(temp != null) {
                            // The copy is keyed by each Feature's own name rather than by its map
                            // key.
                            cachedFeaturesMap.put(temp.getFeatureName(), temp.getFeatureValue());
                        }
                    }
                }

                return cachedFeaturesMap;
            }
        }

        @Override
        public String getMobileKey() {
            return LAUNCH_DARKLY_MOBILE_KEY;
        }

        @Override
        public long getLastFeatureRefreshTime() {
            if (mLastFeatureRefreshTime > 0) {
                return mLastFeatureRefreshTime;
            } else {
                return mPreference.getLong(LAST_FEATURE_UPDATE_TIME, 0);
            }
        }

        @Override
        public void setLastFeatureRefreshTime(long time) {
            // The time is persisted first so that a new process can recover it, then cached so
            // later reads skip the preference lookup.
            mPreference.edit().putLong(LAST_FEATURE_UPDATE_TIME, time).apply();
            mLastFeatureRefreshTime = time;
        }

        @Override
        public void notifyFeatureChange(Context context, String featureName, Object newValue, boolean requireFeatureChangeHandling) {
            synchronized (mListenerHashMap) {
                ArrayList<LaunchDarklyFeatureChangeListener> list = mListenerHashMap.get(featureName);
                if (list != null) {
                    for (LaunchDarklyFeatureChangeListener listener : list) {
                        if (listener != null) {
                            listener.onChange(newValue);
                        }
                    }
                }
            }
        }

        @Override
        public void notifyFeatureRefreshComplete(LaunchDarklyProvider.RefreshResult status) {
            synchronized (mListenerHashMap) {
                Set<String> keys = mListenerHashMap.keySet();
                for (String key : keys) {
                    ArrayList<LaunchDarklyFeatureChangeListener> list = mListenerHashMap.get(key);
                    if (list != null) {
                        for (LaunchDarklyFeatureChangeListener listener : list) {
                            if (listener != null) {
                                listener.onLaunchDarklyRefreshComplete(status);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void saveFeatures(Context context, LDFeaturesEval features) {
            synchronized (sFeatureMapLock) {
                sFeatureMap = saveInternal(context, features, sFeatureMap);
            }
        }

        @Override
        public String getUniqueKey() {
            return TextUtils.isEmpty(mMDXUserDictionaryDeviceId) ? DEFAULT_UNIQUE_KEY : mMDXUserDictionaryDeviceId;
        }

        @Override
        public String getUserId() {
            return mMDXUserDictionaryUserId;
        }

        @Override
        public void filterFeatures(Context context, LDFeaturesEval featureEval) {
            if (featureEval != null) {
                List<LDFeature> list = featureEval.getFeatureList();

                for (LDFeature feature : list) {
                    if (!LaunchDarklyFeatures.getInstance().hasFeature(feature.getName())) {
                        // Drop features that are not defined in LaunchDarklyFeatures
                        Log.d(TAG, "Filtering out feature as its not defined in the list, featureName : " + feature.getName());
                        featureEval.remove(feature.getName());
                    }
                }
            }
        }

        @Override
        public boolean isUnitTestMode() {
            return false;
        }

        @Override
        public boolean hasConnectivity(Context context) {
            return Util.isNetworkAvailable(context);
        }

        @Override
        public void addCustomProperties(Context context, Bundle customDictionary) {
            if (customDictionary != null) {
                customDictionary.putString(TAG_APP_VERSION, "21.10.0-5");
                customDictionary.putInt(TAG_VERSION_CODE, 27227897);
                customDictionary.putInt(TAG_VERSION_SDK, Build.VERSION.SDK_INT);
                customDictionary.putString(TAG_OS_VERSION, Build.VERSION.RELEASE);
                customDictionary.putString(TAG_DEVICE_MANUFACTURER, Build.MANUFACTURER);
                customDictionary.putString(TAG_DEVICE_MODEL, Build.MODEL);
                customDictionary.putString(TAG_DEVICE_BRAND, Build.BRAND);
                customDictionary.putString(TAG_DEVICE_PRODUCT, Build.PRODUCT);
                customDictionary.putString(TAG_DEVICE_BOARD, Build.BOARD);
                String customerId = mMDXUserDictionaryCustomerId;
                if(!TextUtils.isEmpty(customerId)) {
                    customDictionary.putString(TAG_CUSTOMER_ID, customerId);
                }

                String deploymentType = null;
                if (MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged()){
                    deploymentType = DEPLOYMENT_TYPE_PLAYSTORE;
                }
                if(!TextUtils.isEmpty(deploymentType)) {
                    customDictionary.putString(TAG_DEPLOYMENT_TYPE, deploymentType);
                }
            }
        }
    }

    /**
     * Synchronized on the instance, so concurrent init and initAndCheck calls run their updates
     * one after another.
     */
    private synchronized void updateFeatures(Context context, boolean force) {
        mLaunchDarklyProvider.updateFeatures(context, force);
    }

    /**
     * Runs the update on the caller's thread and shows no UI; initAndCheck is the variant that
     * also runs the dialog check.
     */
    public static void init(Context context, boolean force) {
        if (Util.isFedRampCustomer(context)) {
            Log.i(TAG, "Launch Darkly init() not executed for fedRAMP customers");
        } else {
            getInstance(context).updateFeatures(context, force);
        }
    }

    /**
     * Updates feature, retrieves features updated timeout and
     * makes the check.
     *
     * @param activity Activity app should be displayed in.
     * @param force    True if should update features regardless of the timeout, false otherwise.
     */
    public static void initAndCheck(final Activity activity, final boolean force) {
        // Runs the update on the AsyncTask thread pool and then posts check to the UI thread,
        // because check shows dialogs; nothing runs for FedRAMP customers.
        if (Util.isFedRampCustomer(activity)) {
            Log.i(TAG, "Launch darkly initAndCheck() not executed for fedRAMP customers");
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    // The Runnable is invoked directly with run(), so its body executes on the
                    // pool thread that runs doInBackground.
                    new Runnable() {
                        @Override
                        public void run() {
                            final LaunchDarkly instance = LaunchDarkly.getInstance(activity);
                            instance.updateFeatures(activity, force);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ((activity == null) || activity.isFinishing()) {
                                        // Couldn't perform the check if activity is null,
                                        // cause otherwise we won't be able to show UI.
                                        return;
                                    }
                                    instance.check(activity);
                                }
                            });
                        }
                    }.run();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Performs the check for enabled/disabled features.
     * <p>
     * Shows dialog if at least one feature has been disabled.
     * Saves features.
     *
     * @param activity Activity app should be displayed in.
     */
    private void check(final Activity activity) {
        final java.util.ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        synchronized (sFeatureMapLock) {
            if (sFeatureMap == null) {
                // A null map means nothing was loaded yet, so no dialog is shown and nothing is
                // written.
                return;
            }
            for (String key : sFeatureMap.keySet()) {
                Feature feature = sFeatureMap.get(key);

                // Show alert dialog only for first time
                if (feature.requireFeatureChangeHandling()) {
                    // Features unknown to LaunchDarklyFeatures keep their mark set and get no
                    // dialog.
                    LaunchDarklyFeatures.Features features = LaunchDarklyFeatures.getInstance().getFeatures(key);
                    if (features != null) {
                        // The title is formatted from the feature's display name resource, and the
                        // positive button opens the disabled-feature settings screen.
                        String title = citrix.android.app.Activity.getString(activity, R.string.launch_darkly_feature_disabled_notification_header, citrix.android.app.Activity.getString(activity, features.getDisplayNameResourceId()));
                        Util.showAlertDialog(activity,
                                title,
                                R.string.launch_darkly_feature_disabled_notification,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PreferencesActivity.actionDisabledFeatureSettings(activity);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null,
                                citrix.android.app.Activity.getString(activity, R.string.launch_darkly_feature_disabled_notification_details),
                                citrix.android.app.Activity.getString(activity, R.string.launch_darkly_feature_disabled_notification_dismiss)
                        );
                        // Clearing the mark before reading getFlags makes the stored flags value
                        // carry the cleared bit, so the same dialog is not shown again after the
                        // next load from storage.
                        feature.setRequireFeatureChangeHandling(false);
                        ops.add(ContentProviderOperation.newUpdate(feature.getUri()).withValue("flags", feature.getFlags()).build());
                    }
                }
            }
        }

        // A batch is only started when at least one dialog was shown, and it runs on the thread
        // pool to keep the content provider off the UI thread.
        if (ops.size() > 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                citrix.android.content.Context.getContentResolver(MobileBrowserApplication.getCurrentApplicationContext()).applyBatch("com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider", ops);
                            } catch (RemoteException e) {
                                Log.e(TAG, "RemoteException occurred");
                            } catch (OperationApplicationException e) {
                                Log.e(TAG, "OperationApplicationException occurred");
                            }
                        }
                    }.run();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * onChange gets the new value of the key the listener was registered under;
     * onLaunchDarklyRefreshComplete gets the status of each finished refresh.
     */
    public interface LaunchDarklyFeatureChangeListener {
        void onChange(Object newFlagValue);

        void onLaunchDarklyRefreshComplete(LaunchDarklyProvider.RefreshResult status);
    }

    /**
     * The list for a key is created on first use; duplicates are not checked, so adding the same
     * listener twice makes it fire twice.
     */
    public static void addFeatureChangeCallback(String key, LaunchDarklyFeatureChangeListener listener) {
        synchronized (mListenerHashMap) {
            // Any activity can add callback related to feature key
            ArrayList<LaunchDarklyFeatureChangeListener> list = mListenerHashMap.get(key);
            if (list == null) {
                list = new ArrayList<>();
                mListenerHashMap.put(key, list);
            }
            list.add(listener);
        }
    }

    /**
     * Removes one occurrence and drops the key once its list is empty, so the refresh-complete
     * loop does not visit empty lists.
     */
    public static void removeFeatureChangeCallback(String key, LaunchDarklyFeatureChangeListener listener) {
        synchronized (mListenerHashMap) {
            ArrayList<LaunchDarklyFeatureChangeListener> list = mListenerHashMap.get(key);
            if (list != null) {
                list.remove(listener);
                if (list.size() == 0) {
                    mListenerHashMap.remove(key);
                }
            }
        }
    }

    @VisibleForTesting
    static HashMap<String, Feature> saveInternal(Context context, LDFeaturesEval features, HashMap<String, Feature> oldFeaturesMap) {
        HashMap<String, Feature> newFeaturesMap = oldFeaturesMap;
        if (features != null) {
            List<LDFeature> featureList = features.getFeatureList();
            newFeaturesMap = new HashMap<>(featureList.size());
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentResolver cr = citrix.android.content.Context.getContentResolver(context);

            for (LDFeature item : featureList) {
                String itemKey = item.getName();
                Feature feature;
                // Reusing the old Feature keeps its stored id and flags, so the save ops for it
                // can target the existing row.
                if (oldFeaturesMap != null && oldFeaturesMap.containsKey(itemKey)) {
                    feature = oldFeaturesMap.get(itemKey);
                    Object cached	= feature.getFeatureValue();
                    Object newValue = item.getValue();

                    LaunchDarklyFeatures.Features lDFeature = LaunchDarklyFeatures.getInstance().getFeatures(itemKey);
                    if (lDFeature == null) {
                        lDFeature = LaunchDarklyFeatures.Features.UNKNOWN;
                    }
                    feature.setFlagUiFeature(lDFeature.isUIFeature());

                    // Transitions are tracked only when both values are booleans; other value
                    // types are simply overwritten below.
                    if (cached instanceof Boolean && newValue instanceof Boolean) {
                        boolean cachedBoolean = (boolean) cached;
                        boolean newValueBoolean = (boolean) newValue;
                        // true to false marks wasEnabled and asks for a dialog only if the feature
                        // is a UI feature and the user can interact with it; for example, a
                        // true-to-false change of a non-UI feature sets wasEnabled but no dialog.
                        if (cachedBoolean && !newValueBoolean) {
                            Log.i(TAG, "Feature value changed from enabled to disabled, " + itemKey);
                            feature.setWasEnabled(true);
                            if(feature.isUIFeature() && LaunchDarklyFeatures.getInstance().canHaveUserInteraction(context, feature.getFeatureName())) {
                                feature.setRequireFeatureChangeHandling(true);
                            } else {
                                feature.setRequireFeatureChangeHandling(false);
                            }
                        } else if(newValueBoolean){
                            feature.setWasEnabled(false);
                            feature.setRequireFeatureChangeHandling(false); // One more check to reset the flag
                        }
                    }
                    //Set the new value
                    feature.setFeatureValue(newValue);
                }else {
                    // If features was not in the list, add it.
                    feature = new Feature();
                    feature.setFeatureName(itemKey);
                    feature.setFeatureValue(item.getValue());
                    LaunchDarklyFeatures.Features lDFeature = LaunchDarklyFeatures.getInstance().getFeatures(itemKey);
                    if (lDFeature == null) {
                        lDFeature = LaunchDarklyFeatures.Features.UNKNOWN;
                    }
                    feature.setFlagUiFeature(lDFeature.isUIFeature());
                    feature.setWasEnabled(false);
                }

                newFeaturesMap.put(itemKey, feature);
                if (oldFeaturesMap != null) {
                    // Removing each matched key leaves only the features the server no longer
                    // returns, which the delete loop below relies on.
                    oldFeaturesMap.remove(itemKey);
                }

                // Appends this feature's save operations to the shared batch; getBackReference is
                // later used as an index into the batch results to find this feature's row.
                feature.addSaveOps(ops, true);
            }

            // Add operations to remove other features missing in the server
            if (oldFeaturesMap != null && oldFeaturesMap.size() > 0) {
                for (String key : oldFeaturesMap.keySet()) {
                    Feature feature = oldFeaturesMap.get(key);
                    if (feature != null) {
                        final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(Feature.CONTENT_URI, feature.getId()));
                        ops.add(builder.build());
                    }
                }
            }

            ContentProviderResult[] results = null;
            try {
                // All updates, inserts and deletes go in a single batch. If it throws, results
                // stays null and no ids are updated, but the new map is still returned, so memory
                // holds the new values even though storage does not.
                results = cr.applyBatch("com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider", ops);
                Log.d(TAG, "New features saved, count : " + results.length);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Exception occurred: "+e.getMessage());
            }
            if (results != null && newFeaturesMap.size() > 0) {
                for (String key : newFeaturesMap.keySet()) {
                    Feature feature = newFeaturesMap.get(key);
                    if (feature == null) {
                        continue;
                    }

                    int backRef = feature.getBackReference();
                    // A back reference outside the results array, including a negative one, has no
                    // matching row, so that feature keeps its current id.
                    if (results.length <= backRef || backRef < 0) {
                        // No matching result for this feature
                        continue;
                    }

                    ContentProviderResult result = results[backRef];
                    Uri uri = result.uri;
                    try {
                        // The id is the numeric last segment of the result URI; for a URI ending
                        // in /42 the feature's id becomes 42, and a non-numeric segment is logged
                        // and skipped.
                        feature.setId(Long.valueOf(uri.getLastPathSegment()));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "NumberFormatException while converting to long");
                    }
                }
            }
        }
        return newFeaturesMap;
    }

    /**
     * Returns null when the singleton has not finished construction, when the map is null or when
     * the key is absent; otherwise it returns the cached value, read under the map lock.
     */
    public static Object getFeatureValue(String key) {
        Object value = null;
        if (isLDInitialised()) {
            synchronized (sFeatureMapLock) {
                if (sFeatureMap != null) {
                    Feature feature = sFeatureMap.get(key);
                    if (feature != null) {
                        value = feature.getFeatureValue();
                    }
                }
                if (sInstance == null) {
                    Log.w(TAG, "LaunchDarkly has not been initialized while getting feature, key :" + key + ", value : " + (value == null ? "null" : value));
                }
            }
        }

        return value;
    }
}
