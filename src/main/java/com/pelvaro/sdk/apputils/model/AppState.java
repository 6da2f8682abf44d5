/*
 * Plain holder of the app's state as the management side reports it; each value is read and
 * replaced through its getter and setter, with no checks, so null can be set.
 */
package com.pelvaro.sdk.apputils.model;

/**
 * What the management side says about this app: enabled or not, subscribed or not, and the id of
 * its resource.
 */
public class AppState
{
    public enum ApplicationState
    {
        ENABLED, DISABLED, NOT_FOUND, UNKNOWN
    }

    public enum AppSubscriptionState
    {
        MissingSubscription, denied, notSubscribed, subscribed
    }

    /**
     * Until a setter runs, a new AppState reports UNKNOWN and MissingSubscription, and the
     * resource id is null.
     */
    private ApplicationState applicationState = ApplicationState.UNKNOWN;
    private AppSubscriptionState appSubscriptionState = AppSubscriptionState.MissingSubscription;
    private String appResourceId;

    public ApplicationState getApplicationState()
    {
        return applicationState;
    }

    public void setApplicationState(ApplicationState applicationState)
    {
        this.applicationState = applicationState;
    }

    public AppSubscriptionState getAppSubscriptionState()
    {
        return appSubscriptionState;
    }

    public void setAppSubscriptionState(AppSubscriptionState appSubscriptionState)
    {
        this.appSubscriptionState = appSubscriptionState;
    }

    public String getAppResourceId()
    {
        return appResourceId;
    }

    public void setAppResourceId(String appResourceId)
    {
        this.appResourceId = appResourceId;
    }
}
