package com.pelvaro.MAM.Android.ManagedAppHelper.Interface;

/**
 * The states the management app reports for a managed app, as serialized values in its AppInfo
 * bundle.
 */
public class MAMAppInfo
{
    public enum AppState
    {
        Enable, Disabled, ServicesDisabled, NotFound
    }

    public enum SubscriptionState
    {
        AVAILABLE, SUBSCRIBED
    }

    private MAMAppInfo()
    {
    }
}
