/*
 * Fallback tracker that writes events, with the common params merged and serialized to JSON, and
 * user properties to the info log; getInstance and init's default branch create it.
 */
package com.pelvaro.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.logging.api.Logger;

public class LoggerAnalyticsTracker extends Analytics {

    private static final Logger logger = Logger.getLogger( "LoggerAnalytics" );

    @Override
    public void sendEvent( @Nullable String eventCatergory, @NonNull String eventAction, @Nullable Bundle extraParams )
    {
        logger.info("Analytics Event: " + Analytics.buildEventJson(eventCatergory, eventAction, null, Analytics.mergeParams(extraParams) ) );
    }

    @Override
    public void setUserProperty ( @NonNull String key, @NonNull String value)
    {
        logger.info( "Analytics setUserProperty: " + key + " = " + value );
    }
}
