/*
 * Forwards analytics events to a Google Analytics SDK wrapper and logs each event as JSON. The
 * constructor sets up the SDK with the production tracking-id type and keeps its singleton. If
 * that setup throws, the field stays null, so events are still logged but never sent. sendEvent
 * takes the hit's value and label from the extras, and user properties are only logged.
 */
package com.pelvaro.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;

public class GoogleAnalyticsTracker extends Analytics
{
    private static final Logger logger = Logger.getLogger("GoogleAnalytics");

    GoogleAnalyticsAPI googleAnalytics;

    public GoogleAnalyticsTracker(Context context, String trackingId)
    {
        super();
        try
        {
            // initialize has to run before getInstance so that getInstance returns the configured
            // wrapper.
            GoogleAnalyticsAPI.initialize(context, trackingId, GoogleAnalyticsAPI.TrackingIdType.PRODUCTION);
            googleAnalytics = GoogleAnalyticsAPI.getInstance();
        }
        catch (GoogleAnalyticsException e)
        {
            // The exception is logged and not rethrown, so the tracker is still built;
            // googleAnalytics is then left null, and sendEvent checks for that.
            logger.critical("GoogleAnalyticsException", e);
        }
    }

    @Override
    public void sendEvent( @Nullable String eventCategory, @NonNull String eventAction, @Nullable Bundle extraParams )
    {
        // These defaults apply only when no extras are given; an empty label and a value of 0 are
        // sent.
        int eventValue = 0;
        String eventLabel = "";
        if ( extraParams != null )
        {
            // Bundle.getInt returns 0 for a missing "int" key, but getString returns null for a
            // missing "label", so with extras present the label can still end up null.
            eventValue = extraParams.getInt( "int" );
            eventLabel = extraParams.getString( "label" );
        }

        logger.detail("Analytics: Event " + Analytics.buildEventJson(eventCategory, eventAction, null, Analytics.mergeParams(extraParams) ) );
        if ( googleAnalytics != null )
        {
            googleAnalytics.saveEventHit(eventCategory, eventAction, eventValue, eventLabel );
        }
    }

    @Override
    public void setUserProperty ( @NonNull String key, @NonNull String value)
    {
        logger.detail( "Analytics: setUserProperty ( " + key + ", " + value +" ): not implemented" );
    }
}
