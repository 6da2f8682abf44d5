/*
 * Delivers events and user properties as JSON rows inserted into a content provider found by
 * authority. The constructor switches to the test authority when this app's own package declares a
 * provider with it. sendEvent inserts under path "ae" with the common params merged.
 * setUserProperty inserts under "ap" with only a name and value.
 */
package com.pelvaro.analytics;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.sdk.logging.api.Logger;

public class SecureStorageAnalyticsTracker extends Analytics {

    private final static Logger logger = Logger.getLogger( "SecureStorageAnalytics" );

    private final Context context;
    /**
     * Default authority, replaced only by the constructor's provider scan.
     */
    private String authority = "com.pelvaro.sdk.shared.SecureStorageProvider";

    public SecureStorageAnalyticsTracker( Context context ) {
        this.context = context;

        // Use the test authority when this package declares that provider
        PackageInfo packageInfo;
        try {
            // GET_PROVIDERS is needed for packageInfo.providers to be filled; a failed lookup
            // keeps the default authority.
            packageInfo = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context), citrix.android.content.Context.getPackageName(context), android.content.pm.PackageManager.GET_PROVIDERS);
            if ( packageInfo != null && packageInfo.providers != null ) {
                for (ProviderInfo pi : packageInfo.providers)
                    if ("test.com.citrix.sdk.shared.SecureStorageProvider".equals(pi.authority)) {
                        authority = "test.com.citrix.sdk.shared.SecureStorageProvider";
                        break;
                    }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
    }

    private void sendToProvider( String path, String eventCategory, String eventAction, String eventLabel, Bundle extraParams  )
    {
        ContentResolver contentResolver = citrix.android.content.Context.getContentResolver(context);
        Uri providerUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(path).build();
        // Returns null when no provider answers this authority, and then the data is dropped
        // without logging.
        ContentProviderClient client = contentResolver.acquireContentProviderClient( providerUri );

        if ( client != null ) {
            String eventJson = Analytics.buildEventJson(eventCategory, eventAction, eventLabel, extraParams );
            // A null JSON means serialization failed: no insert is made, but the client is still
            // closed.
            if ( eventJson != null ) {
                ContentValues values = new ContentValues();
                values.put("json", eventJson );

                try {
                    client.insert( providerUri, values );
                } catch ( RemoteException e ) {
                    logger.warning( "RemoteException thrown sending Analytic data via SecureStorage", e );
                }
            }
            client.close();
        }
    }

    @Override
    public void sendEvent(@Nullable String eventCategory, @NonNull String eventAction, @Nullable Bundle extraParams) {

        extraParams = Analytics.mergeParams( extraParams );
        sendToProvider( "ae", eventCategory, eventAction, null, extraParams );
    }

    @Override
    public void setUserProperty ( @NonNull String key, @NonNull String value)
    {
        // The key goes into the JSON "name" and the value into "value", so ("theme","dark") gives
        // {"name":"theme","value":"dark"} with no category or params.
        sendToProvider( "ap", null, key, value, null );
    }
}
