/*
 * Exposes feature switches as static boolean getters, each reading one
 * LaunchDarklyFeatures.Features entry through the shared private helper with its own fallback
 * value and logging the result. The helper first checks static test-mode state set by the two
 * setters. When test mode is on, every getter returns the same configured value, whatever its flag
 * or default. Otherwise it takes the value from the feature entry itself when
 * Util.isFedRampCustomer is true for the application context, and from LaunchDarkly by the
 * feature's key when it is not. Any result that is not a Boolean falls back to the getter's
 * default.
 */
package com.pelvaro.browser.launchdarkly;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.util.Util;

/**
 * This class contains the LaunchDarkly feature flags that are available
 * and dynamically configurable for the engineers to check for availability.
 * <p>
 * It is the wrapper around the {@link LaunchDarklyFeatures} to provide
 * more details and values in the higher abstracted level.
 */
public class FeatureFlags
{
    private static final String TAG = "FeatureFlags";

    /**
     * Static, so once set it stays in force for every getter in the process until set back to
     * false.
     */
    private static boolean sIsInTestMode;
    /**
     * Returned for every flag in test mode, overriding the per-flag defaults; it starts as true,
     * so turning on test mode alone reports every feature as enabled.
     */
    private static boolean sTestModeReturnValue = true;

    public static void setIsInTestMode(boolean isInTestMode)
    {
        sIsInTestMode = isInTestMode;
    }

    public static void setTestModeReturnValue(boolean returnValue)
    {
        sTestModeReturnValue = returnValue;
    }

    public static boolean isGAVerboseEventsEnabled()
    {
        // The default of false keeps verbose events off whenever the flag has no Boolean value.
        boolean isGaVerboseEventEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.GOOGLE_ANALYTICS_VERBOSE_EVENTS, false);
        Log.d(TAG, "GA Verbose Events :" + isGaVerboseEventEnabled);
        return isGaVerboseEventEnabled;
    }

    public static boolean isGAImporantAndFrequentEventsEnabled()
    {
        // Unlike the verbose and screen event flags, this one defaults to true, so these events
        // stay on when the value is missing.
        boolean isGaImportantandFrequentEventEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.GOOGLE_ANALYTICS_IMPORTANT_AND_FREQUENT_EVENTS, true);
        Log.d(TAG, "GA Important and Frequent Events :" + isGaImportantandFrequentEventEnabled);
        return isGaImportantandFrequentEventEnabled;
    }

    public static boolean isGAScreenEventsEnabled()
    {
        boolean isGAScreenEventEnabled = getBooleanFeatureValue(LaunchDarklyFeatures.Features.GOOGLE_ANALYTICS_SCREEN_EVENTS, false);
        Log.d(TAG, "GA Screen Events :" + isGAScreenEventEnabled);
        return isGAScreenEventEnabled;
    }

    public static boolean isLocationPermissionWorkAroundEnabled()
    {
        boolean isLocationPermissionWorkAroundEnabledValue = getBooleanFeatureValue(LaunchDarklyFeatures.Features.LOCATION_PERMISSION_WORKAROUND, true);
        Log.d(TAG, "Location Permission workaround enabled :" + isLocationPermissionWorkAroundEnabledValue);
        return isLocationPermissionWorkAroundEnabledValue;
    }

    public static boolean isWebViewProxyAuthEnabled()
    {
        boolean webViewProxyAuthEnabledValue = getBooleanFeatureValue(LaunchDarklyFeatures.Features.WEBVIEW_PROXY_AUTH, false);
        Log.d(TAG, "Webview proxy auth enabled : " + webViewProxyAuthEnabledValue);
        return webViewProxyAuthEnabledValue;
    }

    public static boolean isNgsHostUnreachableEnabled()
    {
        boolean ngsHostUnreachableValue = getBooleanFeatureValue(LaunchDarklyFeatures.Features.NGS_HOST_UNREACHABLE, true);
        Log.d(TAG, "Ngs host unreachable enabled :" + ngsHostUnreachableValue);
        return ngsHostUnreachableValue;
    }

    public static boolean isWebViewProgressDialogEnabled()
    {
        boolean showTunnelSetupDialogEnabledValue = getBooleanFeatureValue(LaunchDarklyFeatures.Features.START_TUNNEL_DIALOG, true);
        Log.d(TAG, "Web View Progress Dialog enabled :" + showTunnelSetupDialogEnabledValue);
        return showTunnelSetupDialogEnabledValue;
    }

    public static boolean isIncorrectDownloadFileNameEnabled()
    {
        boolean isIncorrectDownloadFileNameEnabledValue = getBooleanFeatureValue(LaunchDarklyFeatures.Features.INCORRECT_DOWNLOAD_FILE_NAME, false);
        Log.d(TAG, "incorrect download file name enabled : " + isIncorrectDownloadFileNameEnabledValue);
        return isIncorrectDownloadFileNameEnabledValue;
    }

    /**
     * Resolves a flag in three steps: test mode short-circuits, then the source is chosen by
     * customer type, then the result is type-checked against the caller's default.
     */
    private static boolean getBooleanFeatureValue(LaunchDarklyFeatures.Features feature, boolean defaultValue)
    {
        if (sIsInTestMode)
        {
            return sTestModeReturnValue;
        }
        Object feat;
        // Customers for whom Util.isFedRampCustomer is true never reach LaunchDarkly; their value
        // comes from the Features entry itself.
        if (Util.isFedRampCustomer(MobileBrowserApplication.getCurrentApplicationContext()))
        {
            feat = feature.getFedRampFeatureValue();
        }
        else
        {
            feat = LaunchDarkly.getFeatureValue(feature.getKey());
        }
        // The instanceof check is false for null, so a missing key also yields the default. A
        // non-Boolean value does too: if the source returned the String "true", the caller's
        // defaultValue would be returned.
        if (feat instanceof Boolean)
        {
            return (Boolean) feat;
        }
        return defaultValue;
    }
}
