/*
 * Sends analytics events and user properties from static entry points to one tracker object held
 * in a static field. init picks the tracker from the provider type, and for FIREBASE from
 * AppUtils.isThisAppCWA. It then records the app name, version and package into a static bundle
 * that the trackers merge into events through mergeParams. getInstance falls back to the logging
 * tracker if init has not run. setTrackingId must be called before init, since only the
 * GOOGLE_ANALYTICS branch reads the id.
 */
package com.pelvaro.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import org.json.JSONException;

public abstract class Analytics
{
    protected static final Logger logger = Logger.getLogger("Analytics");

    private static Analytics instance;
    private static String trackingId;
    /**
     * Shared by all trackers; addCommonParams and addAppInfo write into it, and a later write of
     * the same key replaces the earlier one.
     */
    private static Bundle commonParams = new Bundle();

    protected Analytics()
    {
    }

    public static void setTrackingId(String id)
    {
        trackingId = id;
    }

    public static synchronized Analytics getInstance()
    {
        // A logEvent before init gets the logging tracker here, and a later init replaces it.
        if ( instance == null )
            instance = new LoggerAnalyticsTracker();

        return instance;
    }

    public abstract void sendEvent( @Nullable String eventCatergory, @NonNull String eventAction, @Nullable Bundle extraParams );
    public abstract void setUserProperty( @NonNull String key, @NonNull String value);

    public static void addCommonParams( Bundle params )
    {
        commonParams.putAll( params );
    }

    public static void logEvent( @Nullable String eventCatergory, @NonNull String eventAction, @Nullable Bundle extraParams )
    {
        Analytics analytics = getInstance();
        analytics.sendEvent( eventCatergory, eventAction, extraParams );
    }

    public static synchronized void recordUserProperty(@NonNull String key, @NonNull String value )
    {
        getInstance().setUserProperty(key, value);
    }

    private static void addAppInfo( Context context ) {

        // nonLocalizedLabel is set only when the manifest label is a literal string, so a label
        // taken from a string resource adds no AppName key.
        ApplicationInfo ai = citrix.android.content.Context.getApplicationInfo(context);
        if (ai.nonLocalizedLabel != null)
            commonParams.putString("AppName", ai.nonLocalizedLabel.toString());

        // If the package lookup fails, the version keys are left out and only the package name
        // below is added.
        try
        {
            android.content.pm.PackageManager pm = citrix.android.content.Context.getPackageManager(context);
            String packageName = citrix.android.content.Context.getPackageName(context);
            PackageInfo pi = PackageManager.getPackageInfo(pm, packageName, 0);
            commonParams.putString("AppVersionName", pi.versionName);
            commonParams.putInt("AppVersionCode", pi.versionCode);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {}

        commonParams.putString( "AppPackageName", citrix.android.content.Context.getPackageName(context ));
    }

    public static synchronized void init(Context context, AnalyticsProvider providerType)
    {
        // A null providerType throws NullPointerException from the switch before any tracker is
        // set.
        switch (providerType)
        {
            case GOOGLE_ANALYTICS:
                instance = new GoogleAnalyticsTracker(context, trackingId);
                break;
            case FIREBASE:
                if ( AppUtils.isThisAppCWA(context) )
                    instance = new FirebaseAnalyticsTracker( context );
                else
                    instance = new SecureStorageAnalyticsTracker( context );
                break;
            default:
                instance = new LoggerAnalyticsTracker();
                break;
        }

        // Runs after the tracker is chosen and again on every init, rewriting the same keys.
        addAppInfo(context);
    }

    /**
     * Returns null if the JSON library throws. Callers then log the text null or, in the secure
     * storage tracker, skip the insert. Example: category "nav", action "open", no label and
     * params {a=1} give name "open", category "nav" and the bundle under "params", with no "value"
     * key.
     */
    protected static String buildEventJson( String eventCategory, String eventAction, String eventLabel, Bundle extraParams)
    {
        String eventJson = null;
        try {
            ExtJsonObject jsonObject = new ExtJsonObject();
            jsonObject.put( "name", eventAction);
            if (eventCategory != null)
                jsonObject.put("category", eventCategory);
            if (eventLabel != null)
                jsonObject.put("value", eventLabel);
            if (extraParams != null)
                jsonObject.putBundle("params", extraParams);

            eventJson = jsonObject.toString();
        } catch (JSONException e) {
            logger.critical("JSON Exception sending Analytics data via SecureStorage", e);
        }
        return eventJson;
    }

    /**
     * Builds a fresh bundle on each call, with the common keys first, so a caller key of the same
     * name wins: common AppName=A with extra AppName=B gives B.
     */
    protected static Bundle mergeParams( @Nullable Bundle extraParams )
    {
        Bundle params = new Bundle();
        params.putAll(commonParams);
        if ( extraParams != null )
            params.putAll(extraParams);

        return params;
    }
}
