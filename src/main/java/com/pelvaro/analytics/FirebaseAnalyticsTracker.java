/*
 * Sends events and user properties to Firebase Analytics, merging the shared common parameters
 * into each event and logging a JSON copy at detail level before each Firebase call.
 */
package com.pelvaro.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.logging.api.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsTracker extends Analytics {

    private static final Logger logger = Logger.getLogger( "FirebaseAnalytics" );

    FirebaseAnalytics firebaseAnalytics;

    public FirebaseAnalyticsTracker(Context context) {
        super();
        firebaseAnalytics = FirebaseAnalytics.getInstance( context );
    }

    @Override
    public void sendEvent(@Nullable String eventCategory, @NonNull String eventAction, @Nullable Bundle extraParams) {

        // Rebinds extraParams to the merged copy, so Firebase receives the common keys and the
        // caller's bundle is left as it was.
        extraParams = Analytics.mergeParams( extraParams );

        logger.detail( "logEvent:" + Analytics.buildEventJson(eventCategory, eventAction, null, extraParams) );
        // The action becomes the Firebase event name; the category appears only in the logged
        // JSON.
        firebaseAnalytics.logEvent( eventAction, extraParams );
    }

    @Override
    public void setUserProperty ( @NonNull String key, @NonNull String value)
    {
        logger.detail( "setUserProperty:" + key + " = " + value );
        firebaseAnalytics.setUserProperty(key, value);
    }
}
