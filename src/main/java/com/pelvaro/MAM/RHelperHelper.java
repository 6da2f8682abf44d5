/*
 * Gives code in this package named accessors for Android resource identifiers, so it can reach
 * layouts, view ids, drawables, strings and other resources without naming a generated R class
 * directly. Every method is static, takes no arguments and returns one int read from a field of
 * either the imported R class or the fully qualified com.pelvaro.browser.R class. No state is kept
 * and no call order is required; an accessor can run before any Context exists because it only
 * hands back an id. Turning that id into a real value still needs a Context or Resources object
 * from the caller, and the resource type of each id decides which lookup accepts it.
 */
package com.pelvaro.MAM;

import com.pelvaro.browser.droid.cigna.R;

/**
 * Holds only static methods, so callers write RHelperHelper.name() and never need an instance. The
 * returned ints are generated at build time and can change from one build to the next, so they
 * should be resolved when needed and not saved to storage or compared across app versions.
 */
public class RHelperHelper {
    /**
     * Returns an R.bool id, the only boolean accessor here; reading it with Resources.getBoolean
     * can give different answers on different devices because resource qualifiers pick the value
     * per configuration, while the id itself stays the same.
     */
    public static int ctxmam_isTablet() {
        return R.bool.ctxmam_isTablet;
    }

    /**
     * Drawable ids such as this one go to a drawable lookup like Resources.getDrawable or
     * ContextCompat.getDrawable. Passing one to a string or layout lookup makes Resources look for
     * the wrong resource type and fail.
     */
    public static int ctxmam_rounded_corner() {
        return R.drawable.ctxmam_rounded_corner;
    }

    /**
     * Layout ids like this one are meant for setContentView or LayoutInflater.inflate; the R.id
     * values returned further down only match real views after a layout that declares them has
     * been inflated.
     */
    public static int ctxmam_activate() {
        return R.layout.ctxmam_activate;
    }

    /**
     * View ids like this one work with findViewById, which returns null when the current view tree
     * does not contain the id, so a caller must search the tree inflated from the layout that
     * declares it.
     */
    public static int ctxmam_activateCenterLayout() {
        return R.id.ctxmam_activateCenterLayout;
    }

    public static int ctxmam_activateLayout() {
        return R.id.ctxmam_activateLayout;
    }

    public static int ctxmam_activateText() {
        return R.id.ctxmam_activateText;
    }

    public static int ctxmam_appavailText() {
        return R.id.ctxmam_appavailText;
    }

    /**
     * Although its name sits among icon and drawable names, this returns an R.layout id, not a
     * drawable, so it must be inflated; handing it to a drawable lookup would fail.
     */
    public static int ctxmam_appicon() {
        return R.layout.ctxmam_appicon;
    }

    public static int ctxmam_applockactivity() {
        return R.layout.ctxmam_applockactivity;
    }

    /**
     * Layout id whose name matches the checkbox and message view ids below; those two ids can only
     * be found with findViewById in a tree that declares them, as the layout accessors say.
     */
    public static int ctxmam_dontaskagain() {
        return R.layout.ctxmam_dontaskagain;
    }

    public static int ctxmam_dontaskagain_checkBox() {
        return R.id.ctxmam_dontaskagain_checkBox;
    }

    public static int ctxmam_dontaskagain_message() {
        return R.id.ctxmam_dontaskagain_message;
    }

    /**
     * Drawable ids from the imported R class; the lock and select icons are separate resources, so
     * swapping one does not change the other.
     */
    public static int ctxmam_ico_lock() {
        return R.drawable.ctxmam_ico_lock;
    }

    public static int ctxmam_ico_select_x() {
        return R.drawable.ctxmam_ico_select_x;
    }

    public static int ctxmam_iconLayout() {
        return R.id.ctxmam_iconLayout;
    }

    public static int ctxmam_invalidAccessTextView() {
        return R.id.ctxmam_invalidAccessTextView;
    }

    public static int ctxmam_linearLayout() {
        return R.id.ctxmam_linearLayout;
    }

    /**
     * Returns a layout id, while the pin_filled, pin_selector and pin_unfilled accessors that
     * follow return drawable ids and ctxmam_pinText returns a view id; mixing up these three
     * resource types is the main way a caller can go wrong with this group.
     */
    public static int ctxmam_pin() {
        return R.layout.ctxmam_pin;
    }

    public static int ctxmam_pin_filled() {
        return R.drawable.ctxmam_pin_filled;
    }

    public static int ctxmam_pin_selector() {
        return R.drawable.ctxmam_pin_selector;
    }

    public static int ctxmam_pin_unfilled() {
        return R.drawable.ctxmam_pin_unfilled;
    }

    public static int ctxmam_pinText() {
        return R.id.ctxmam_pinText;
    }

    /**
     * The progress view ids here and in the next two accessors are plain R.id values; looking them
     * up in a view tree that lacks them gives null, not an exception.
     */
    public static int ctxmam_progressBarPercentDone() {
        return R.id.ctxmam_progressBarPercentDone;
    }

    public static int ctxmam_TVProgressBar() {
        return R.id.ctxmam_TVProgressBar;
    }

    public static int ctxmam_LVProgress() {
        return R.id.ctxmam_LVProgress;
    }

    public static int ctxmam_unlock_drawable() {
        return R.drawable.ctxmam_unlock_drawable;
    }

    /**
     * Returns the only R.xml id in the class; Resources.getXml turns it into an XmlResourceParser,
     * and the file is compiled at build time, so its contents cannot be changed while the app
     * runs.
     */
    public static int network_security_config_ctx37() {
        return R.xml.network_security_config_ctx37;
    }

    /**
     * The string ids start here; Context.getString resolves each one against the current locale,
     * so the text a user sees comes from whichever locale-specific resource folder matches and
     * falls back to the default folder when none does.
     */
    public static int CITRIX_MAM_CHANNEL_NAME() {
        return R.string.CITRIX_MAM_CHANNEL_NAME;
    }

    public static int CITRIX_MAM_CHANNEL_DESCRIPTION() {
        return R.string.CITRIX_MAM_CHANNEL_DESCRIPTION;
    }

    public static int CITRIX_MAM_UNKNOWN() {
        return R.string.CITRIX_MAM_UNKNOWN;
    }

    /**
     * Message and title for one dialog are kept as separate string resources, here with the
     * message accessor before the title accessor, so a caller must look up each id on its own;
     * changing one text leaves the other alone.
     */
    public static int CITRIX_MAM_DeviceCheckFailedMsg() {
        return R.string.CITRIX_MAM_DeviceCheckFailedMsg;
    }

    /**
     * Button label ids such as EXIT, QUIT, IGNORE, OK and the other AlertButton accessors are
     * independent strings; a dialog's button text changes only when the caller passes a different
     * id here.
     */
    public static int CITRIX_MAM_AlertButtonEXIT() {
        return R.string.CITRIX_MAM_AlertButtonEXIT;
    }

    public static int CITRIX_MAM_DeviceCheckFailedTitle() {
        return R.string.CITRIX_MAM_DeviceCheckFailedTitle;
    }

    /**
     * This and the next accessor return two distinct message ids whose names differ only in one
     * word; the method gives no hint which applies, so the choice between them stays with the
     * caller.
     */
    public static int CITRIX_MAM_PolicyCheckFailedHoneyCombAlertMsg() {
        return R.string.CITRIX_MAM_PolicyCheckFailedHoneyCombAlertMsg;
    }

    public static int CITRIX_MAM_PolicyCheckFailedJellyBeanAlertMsg() {
        return R.string.CITRIX_MAM_PolicyCheckFailedJellyBeanAlertMsg;
    }

    public static int CITRIX_MAM_RootedDeviceAlertTitle() {
        return R.string.CITRIX_MAM_RootedDeviceAlertTitle;
    }

    public static int CITRIX_MAM_RootedDeviceAlertMsg() {
        return R.string.CITRIX_MAM_RootedDeviceAlertMsg;
    }

    public static int CITRIX_MAM_AlertButtonQUIT() {
        return R.string.CITRIX_MAM_AlertButtonQUIT;
    }

    public static int CITRIX_MAM_AlertButtonIGNORE() {
        return R.string.CITRIX_MAM_AlertButtonIGNORE;
    }

    /**
     * The WORXHOME_UPDATE_REQUIRED title and message ids are not next to each other here, with the
     * OK button id between them; order in this class has no effect, since each method returns only
     * its own id.
     */
    public static int CITRIX_MAM_WORXHOME_UPDATE_REQUIRED_TITLE() {
        return R.string.CITRIX_MAM_WORXHOME_UPDATE_REQUIRED_TITLE;
    }

    public static int CITRIX_MAM_AlertButtonOK() {
        return R.string.CITRIX_MAM_AlertButtonOK;
    }

    public static int CITRIX_MAM_WORXHOME_UPDATE_REQUIRED() {
        return R.string.CITRIX_MAM_WORXHOME_UPDATE_REQUIRED;
    }

    public static int CITRIX_MAM_AlertButtonUPDATENOW() {
        return R.string.CITRIX_MAM_AlertButtonUPDATENOW;
    }

    public static int CITRIX_MAM_AlertButtonLATER() {
        return R.string.CITRIX_MAM_AlertButtonLATER;
    }

    public static int CITRIX_MAM_UnsupportedPolicyChangeSDKMode() {
        return R.string.CITRIX_MAM_UnsupportedPolicyChangeSDKMode;
    }

    public static int CITRIX_MAM_AlertButtonRETRY() {
        return R.string.CITRIX_MAM_AlertButtonRETRY;
    }

    public static int CITRIX_MAM_GlobalLockAlertMsg() {
        return R.string.CITRIX_MAM_GlobalLockAlertMsg;
    }

    public static int CITRIX_MAM_DO_NOT_SHOW_THIS_MESSAGE_AGAIN() {
        return R.string.CITRIX_MAM_DO_NOT_SHOW_THIS_MESSAGE_AGAIN;
    }

    public static int CITRIX_MAM_AlertButtonLOGON() {
        return R.string.CITRIX_MAM_AlertButtonLOGON;
    }

    public static int CITRIX_MAM_LogonRequiredAlertMsg() {
        return R.string.CITRIX_MAM_LogonRequiredAlertMsg;
    }

    public static int CITRIX_MAM_LogonMaybeRequiredAlertTitle() {
        return R.string.CITRIX_MAM_LogonMaybeRequiredAlertTitle;
    }

    public static int CITRIX_MAM_LogonMaybeRequiredAlertMsg() {
        return R.string.CITRIX_MAM_LogonMaybeRequiredAlertMsg;
    }

    public static int CITRIX_MAM_LogonFailedAlertTitle() {
        return R.string.CITRIX_MAM_LogonFailedAlertTitle;
    }

    public static int CITRIX_MAM_LogonFailedAlertMsg() {
        return R.string.CITRIX_MAM_LogonFailedAlertMsg;
    }

    public static int CITRIX_MAM_OfflineLeaseWarningAlertTitle() {
        return R.string.CITRIX_MAM_OfflineLeaseWarningAlertTitle;
    }

    public static int CITRIX_MAM_OfflineLeaseWarningAlertMsg() {
        return R.string.CITRIX_MAM_OfflineLeaseWarningAlertMsg;
    }

    public static int CITRIX_MAM_NetworkFailureAlertMsg() {
        return R.string.CITRIX_MAM_NetworkFailureAlertMsg;
    }

    public static int CITRIX_MAM_AlertButtonSETTINGS() {
        return R.string.CITRIX_MAM_AlertButtonSETTINGS;
    }

    public static int CITRIX_MAM_VersionNotSupportedAlertTitle() {
        return R.string.CITRIX_MAM_VersionNotSupportedAlertTitle;
    }

    public static int CITRIX_MAM_AppMaintenanceModeAlertMsg() {
        return R.string.CITRIX_MAM_AppMaintenanceModeAlertMsg;
    }

    public static int CITRIX_MAM_WifiRequiredAlertMsg() {
        return R.string.CITRIX_MAM_WifiRequiredAlertMsg;
    }

    public static int CITRIX_MAM_InternalWifiRequiredAlertMsg() {
        return R.string.CITRIX_MAM_InternalWifiRequiredAlertMsg;
    }

    public static int CITRIX_MAM_AllowedWifiRequiredAlertMsg() {
        return R.string.CITRIX_MAM_AllowedWifiRequiredAlertMsg;
    }

    /**
     * Title and body ids for one condition again come from two accessors; all the TITLE and Msg
     * pairs in this class follow that pattern, with no accessor that combines them.
     */
    public static int CITRIX_MAM_LOCATION_SERVICES_DISABLED_TITLE() {
        return R.string.CITRIX_MAM_LOCATION_SERVICES_DISABLED_TITLE;
    }

    public static int CITRIX_MAM_LOCATION_SERVICES_DISABLED() {
        return R.string.CITRIX_MAM_LOCATION_SERVICES_DISABLED;
    }

    public static int CITRIX_MAM_AppUpdateDeferAlertTitle() {
        return R.string.CITRIX_MAM_AppUpdateDeferAlertTitle;
    }

    public static int CITRIX_MAM_AppUpdateDeferAlertMsg() {
        return R.string.CITRIX_MAM_AppUpdateDeferAlertMsg;
    }

    public static int CITRIX_MAM_AppUpdateGracePeriodWarningAlertTitle() {
        return R.string.CITRIX_MAM_AppUpdateGracePeriodWarningAlertTitle;
    }

    public static int CITRIX_MAM_AppUpdateGracePeriodWarningAlertMsg() {
        return R.string.CITRIX_MAM_AppUpdateGracePeriodWarningAlertMsg;
    }

    public static int CITRIX_MAM_AppUpdateGracePeriodExpiredAlertTitle() {
        return R.string.CITRIX_MAM_AppUpdateGracePeriodExpiredAlertTitle;
    }

    public static int CITRIX_MAM_AppUpdateGracePeriodExpiredAlertMsg() {
        return R.string.CITRIX_MAM_AppUpdateGracePeriodExpiredAlertMsg;
    }

    public static int CITRIX_MAM_ReceiverNotInstalledAlertMsg() {
        return R.string.CITRIX_MAM_ReceiverNotInstalledAlertMsg;
    }

    public static int CITRIX_MAM_AlertButtonOPTOUT() {
        return R.string.CITRIX_MAM_AlertButtonOPTOUT;
    }

    public static int CITRIX_MAM_AlertButtonOPTIN() {
        return R.string.CITRIX_MAM_AlertButtonOPTIN;
    }

    public static int CITRIX_MAM_OPT_IN_TITLE() {
        return R.string.CITRIX_MAM_OPT_IN_TITLE;
    }

    public static int CITRIX_MAM_OPT_IN_MSG() {
        return R.string.CITRIX_MAM_OPT_IN_MSG;
    }

    public static int CITRIX_MAM_DeviceDataHasBeenWipedAlertMsg() {
        return R.string.CITRIX_MAM_DeviceDataHasBeenWipedAlertMsg;
    }

    public static int CITRIX_MAM_WORXHOME_UPDATE_PLAY_STORE_REQUIRED() {
        return R.string.CITRIX_MAM_WORXHOME_UPDATE_PLAY_STORE_REQUIRED;
    }

    public static int CITRIX_MAM_NgsVpnNotSupportedErrorMessage() {
        return R.string.CITRIX_MAM_NgsVpnNotSupportedErrorMessage;
    }

    public static int CITRIX_MAM_EncryptionNotSupportedErrorMsg() {
        return R.string.CITRIX_MAM_EncryptionNotSupportedErrorMsg;
    }

    public static int CITRIX_MAM_EncryptionRequiredAlertMsg() {
        return R.string.CITRIX_MAM_EncryptionRequiredAlertMsg;
    }

    public static int CITRIX_MAM_EncryptionInitFailedErrorMsg() {
        return R.string.CITRIX_MAM_EncryptionInitFailedErrorMsg;
    }

    public static int CITRIX_MAM_EncryptionChangedErrorMsg() {
        return R.string.CITRIX_MAM_EncryptionChangedErrorMsg;
    }

    public static int CITRIX_MAM_ENTER_UNLOCK_CODE() {
        return R.string.CITRIX_MAM_ENTER_UNLOCK_CODE;
    }

    public static int CITRIX_MAM_INVALID_UNLOCK_CODE() {
        return R.string.CITRIX_MAM_INVALID_UNLOCK_CODE;
    }

    public static int CITRIX_MAM_UPGRADING_TITLE() {
        return R.string.CITRIX_MAM_UPGRADING_TITLE;
    }

    public static int CITRIX_MAM_UPGRADING_MSG() {
        return R.string.CITRIX_MAM_UPGRADING_MSG;
    }

    public static int CITRIX_MAM_REGISTRATION_FAILED_TITLE() {
        return R.string.CITRIX_MAM_REGISTRATION_FAILED_TITLE;
    }

    public static int CITRIX_MAM_REGISTRATION_FAILED_MSG() {
        return R.string.CITRIX_MAM_REGISTRATION_FAILED_MSG;
    }

    /**
     * The APP_CONFIG conflict, not-found and success results are three separate string ids; a
     * caller that adds a new result needs a new string resource and a new accessor, because none
     * of these methods take parameters.
     */
    public static int CITRIX_MAM_APP_CONFIG_CONFLICT() {
        return R.string.CITRIX_MAM_APP_CONFIG_CONFLICT;
    }

    public static int CITRIX_MAM_APP_CONFIG_NOT_FOUND() {
        return R.string.CITRIX_MAM_APP_CONFIG_NOT_FOUND;
    }

    public static int CITRIX_MAM_APP_CONFIG_SUCCESS() {
        return R.string.CITRIX_MAM_APP_CONFIG_SUCCESS;
    }

    public static int CITRIX_MAM_UNHANDLED_ERROR_CODE() {
        return R.string.CITRIX_MAM_UNHANDLED_ERROR_CODE;
    }

    public static int CITRIX_MAM_RequireInternalNetworkAlertMsg() {
        return R.string.CITRIX_MAM_RequireInternalNetworkAlertMsg;
    }

    public static int CITRIX_MAM_AlertButtonTRYAGAIN() {
        return R.string.CITRIX_MAM_AlertButtonTRYAGAIN;
    }

    public static int CITRIX_MAM_AlertButtonCLOSE() {
        return R.string.CITRIX_MAM_AlertButtonCLOSE;
    }

    public static int CITRIX_MAM_WRONG_ENCRYPTION_KEYS() {
        return R.string.CITRIX_MAM_WRONG_ENCRYPTION_KEYS;
    }

    public static int CITRIX_MAM_PatternRequiredAlertMsg() {
        return R.string.CITRIX_MAM_PatternRequiredAlertMsg;
    }

    public static int CITRIX_MAM_AlertButtonGOTOSETTINGS() {
        return R.string.CITRIX_MAM_AlertButtonGOTOSETTINGS;
    }

    public static int CITRIX_MAM_PasswordRequiredAlertMsg() {
        return R.string.CITRIX_MAM_PasswordRequiredAlertMsg;
    }

    public static int CITRIX_MAM_AlertButtonCLEARDATA() {
        return R.string.CITRIX_MAM_AlertButtonCLEARDATA;
    }

    public static int CITRIX_MAM_AlertButtonNEXT() {
        return R.string.CITRIX_MAM_AlertButtonNEXT;
    }

    public static int CITRIX_MAM_AlertButtonOPENRECEIVER() {
        return R.string.CITRIX_MAM_AlertButtonOPENRECEIVER;
    }

    public static int CITRIX_MAM_AlertButtonCHECK() {
        return R.string.CITRIX_MAM_AlertButtonCHECK;
    }

    public static int CITRIX_MAM_AlertButtonINSTALL() {
        return R.string.CITRIX_MAM_AlertButtonINSTALL;
    }

    public static int CITRIX_MAM_AppRemovedAlertTitle() {
        return R.string.CITRIX_MAM_AppRemovedAlertTitle;
    }

    public static int CITRIX_MAM_AppRemovedAlertMsg() {
        return R.string.CITRIX_MAM_AppRemovedAlertMsg;
    }

    public static int CITRIX_MAM_AppEntitlementRemovedAlertMsg() {
        return R.string.CITRIX_MAM_AppEntitlementRemovedAlertMsg;
    }

    public static int CITRIX_MAM_SecureBrowseRequiredAlertTitle() {
        return R.string.CITRIX_MAM_SecureBrowseRequiredAlertTitle;
    }

    public static int CITRIX_MAM_SecureBrowseRequiredOfflineAlertMessage() {
        return R.string.CITRIX_MAM_SecureBrowseRequiredOfflineAlertMessage;
    }

    public static int CITRIX_MAM_VpnRequiredAlertTitle() {
        return R.string.CITRIX_MAM_VpnRequiredAlertTitle;
    }

    public static int CITRIX_MAM_VpnRequiredOfflineAlertMessage() {
        return R.string.CITRIX_MAM_VpnRequiredOfflineAlertMessage;
    }

    public static int CITRIX_MAM_SecureBrowseAndEnterpriseLogonRequiredAlertMessage() {
        return R.string.CITRIX_MAM_SecureBrowseAndEnterpriseLogonRequiredAlertMessage;
    }

    public static int CITRIX_MAM_VpnAndEnterpriseLogonRequiredAlertMessage() {
        return R.string.CITRIX_MAM_VpnAndEnterpriseLogonRequiredAlertMessage;
    }

    public static int CITRIX_MAM_FeatureAppRestrictionsTitle() {
        return R.string.CITRIX_MAM_FeatureAppRestrictionsTitle;
    }

    public static int CITRIX_MAM_FeatureAppRestrictionsMsg() {
        return R.string.CITRIX_MAM_FeatureAppRestrictionsMsg;
    }

    public static int CITRIX_MAM_MaxLogonFailureAlmostReachedAlertMsg() {
        return R.string.CITRIX_MAM_MaxLogonFailureAlmostReachedAlertMsg;
    }

    public static int CITRIX_MAM_FeatureAppRestrictionsDialogTitle() {
        return R.string.CITRIX_MAM_FeatureAppRestrictionsDialogTitle;
    }

    public static int CITRIX_MAM_MaxLogonFailureReachedAlertTitle() {
        return R.string.CITRIX_MAM_MaxLogonFailureReachedAlertTitle;
    }

    public static int CITRIX_MAM_MaxLogonFailureReachedAlertMsg() {
        return R.string.CITRIX_MAM_MaxLogonFailureReachedAlertMsg;
    }

    public static int CITRIX_MAM_MaxLogonFailureReachedWipedAlertMsg() {
        return R.string.CITRIX_MAM_MaxLogonFailureReachedWipedAlertMsg;
    }

    public static int CITRIX_MAM_COMPANY_BLOCKED_ACTION() {
        return R.string.CITRIX_MAM_COMPANY_BLOCKED_ACTION;
    }

    public static int CITRIX_MAM_APP_DISABLED() {
        return R.string.CITRIX_MAM_APP_DISABLED;
    }

    public static int CITRIX_MAM_APP_SVCS_DISABLED() {
        return R.string.CITRIX_MAM_APP_SVCS_DISABLED;
    }

    public static int CITRIX_MAM_OPENIN_BLOCKED_NOSOURCE() {
        return R.string.CITRIX_MAM_OPENIN_BLOCKED_NOSOURCE;
    }

    public static int CITRIX_MAM_OPENIN_BLOCKED_BYPOLICY() {
        return R.string.CITRIX_MAM_OPENIN_BLOCKED_BYPOLICY;
    }

    public static int CITRIX_MAM_EDP_WARNING() {
        return R.string.CITRIX_MAM_EDP_WARNING;
    }

    public static int CITRIX_MAM_EDP_ERROR() {
        return R.string.CITRIX_MAM_EDP_ERROR;
    }

    public static int CITRIX_MAM_EDP_COMPLIANCE_ERROR_MIN_OS_VERSION() {
        return R.string.CITRIX_MAM_EDP_COMPLIANCE_ERROR_MIN_OS_VERSION;
    }

    public static int CITRIX_MAM_EDP_COMPLIANCE_ERROR_ROOT_VULNERABILITY() {
        return R.string.CITRIX_MAM_EDP_COMPLIANCE_ERROR_ROOT_VULNERABILITY;
    }

    public static int CITRIX_MAM_EDP_COMPLIANCE_ERROR_NO_PIN() {
        return R.string.CITRIX_MAM_EDP_COMPLIANCE_ERROR_NO_PIN;
    }

    public static int CITRIX_MAM_EDP_COMPLIANCE_ERROR_NO_DEVICE_ENCRYPTION() {
        return R.string.CITRIX_MAM_EDP_COMPLIANCE_ERROR_NO_DEVICE_ENCRYPTION;
    }

    public static int CITRIX_MAM_EDP_COMPLIANCE_ERROR_FEATURE_DISABLED() {
        return R.string.CITRIX_MAM_EDP_COMPLIANCE_ERROR_FEATURE_DISABLED;
    }

    public static int CITRIX_MAM_EDP_COMPLIANCE_ERROR_POLICY_DISABLED() {
        return R.string.CITRIX_MAM_EDP_COMPLIANCE_ERROR_POLICY_DISABLED;
    }

    public static int CITRIX_MAM_EDP_COMPLIANCE_ERROR_DEBUG() {
        return R.string.CITRIX_MAM_EDP_COMPLIANCE_ERROR_DEBUG;
    }

    /**
     * These CITRIX_LD ids come from the same imported R.string class as the CITRIX_MAM ones; the
     * difference in name prefix has no effect on how they are looked up.
     */
    public static int CITRIX_LD_ENABLED() {
        return R.string.CITRIX_LD_ENABLED;
    }

    public static int CITRIX_LD_FEATURE() {
        return R.string.CITRIX_LD_FEATURE;
    }

    public static int CITRIX_LD_DISABLED() {
        return R.string.CITRIX_LD_DISABLED;
    }

    public static int CITRIX_MAM_APP_AVAILABILITY() {
        return R.string.CITRIX_MAM_APP_AVAILABILITY;
    }

    public static int CITRIX_MAM_APPS_AVAILABILITY() {
        return R.string.CITRIX_MAM_APPS_AVAILABILITY;
    }

    /**
     * The Feature names here through FeatureDisableNotifications are individual string ids;
     * joining several into one sentence is left to the caller, which is why the two delimiter
     * accessors below exist as separate resources.
     */
    public static int CITRIX_MAM_FeatureCamera() {
        return R.string.CITRIX_MAM_FeatureCamera;
    }

    public static int CITRIX_MAM_FeatureLocation() {
        return R.string.CITRIX_MAM_FeatureLocation;
    }

    public static int CITRIX_MAM_FeatureOpenin() {
        return R.string.CITRIX_MAM_FeatureOpenin;
    }

    public static int CITRIX_MAM_FeatureSms() {
        return R.string.CITRIX_MAM_FeatureSms;
    }

    public static int CITRIX_MAM_FeatureClipboard() {
        return R.string.CITRIX_MAM_FeatureClipboard;
    }

    public static int CITRIX_MAM_FeatureClipboardPaste() {
        return R.string.CITRIX_MAM_FeatureClipboardPaste;
    }

    public static int CITRIX_MAM_FeatureNetworkAccess() {
        return R.string.CITRIX_MAM_FeatureNetworkAccess;
    }

    public static int CITRIX_MAM_FeatureLocalhostConnections() {
        return R.string.CITRIX_MAM_FeatureLocalhostConnections;
    }

    /**
     * Returns a delimiter string id, with a second one for the last position just after it.
     * Android trims leading and trailing spaces from an unquoted string resource, so a delimiter
     * keeps its surrounding spaces only if the resource quotes or escapes them.
     */
    public static int CITRIX_MAM_FeatureDelimiter() {
        return R.string.CITRIX_MAM_FeatureDelimiter;
    }

    public static int CITRIX_MAM_FeatureLastDelimiter() {
        return R.string.CITRIX_MAM_FeatureLastDelimiter;
    }

    public static int CITRIX_MAM_FeaturePrinting() {
        return R.string.CITRIX_MAM_FeaturePrinting;
    }

    public static int CITRIX_MAM_FeatureMicrophone() {
        return R.string.CITRIX_MAM_FeatureMicrophone;
    }

    public static int CITRIX_MAM_FeatureSensor() {
        return R.string.CITRIX_MAM_FeatureSensor;
    }

    public static int CITRIX_MAM_FeatureScreenCapture() {
        return R.string.CITRIX_MAM_FeatureScreenCapture;
    }

    public static int CITRIX_MAM_FeatureDisableNotifications() {
        return R.string.CITRIX_MAM_FeatureDisableNotifications;
    }

    public static int CITRIX_MAM_LOCATION_NOT_AVAILABLE() {
        return R.string.CITRIX_MAM_LOCATION_NOT_AVAILABLE;
    }

    /**
     * This and the following seven accessors return plain R.string ids in singular and plural
     * named pairs, not an R.plurals id, so Resources.getQuantityString plays no part; a caller
     * must pick, for example, CTXDAY for a count of 1 and CTXDAYS for 3 itself.
     */
    public static int CTXDAY() {
        return R.string.CTXDAY;
    }

    public static int CTXDAYS() {
        return R.string.CTXDAYS;
    }

    public static int CTXHOUR() {
        return R.string.CTXHOUR;
    }

    public static int CTXHOURS() {
        return R.string.CTXHOURS;
    }

    public static int CTXMINUTE() {
        return R.string.CTXMINUTE;
    }

    public static int CTXMINUTES() {
        return R.string.CTXMINUTES;
    }

    public static int CTXSECOND() {
        return R.string.CTXSECOND;
    }

    public static int CTXSECONDS() {
        return R.string.CTXSECONDS;
    }

    /**
     * From here to appIcon the ids come from com.pelvaro.browser.R, written out in full because
     * the simple name R already means the imported class. If a resource moves between the two
     * modules, the matching accessor must switch classes or it will not compile.
     */
    public static int ctx_edit_text_holo_light() {
        return com.pelvaro.browser.R.drawable.ctx_edit_text_holo_light;
    }

    /**
     * Returns an R.dimen id; getDimensionPixelSize scales the stored value by screen density and
     * rounds it to whole pixels, while getDimension keeps the float, so two devices can get
     * different numbers from the same id.
     */
    public static int ctx_selection_divider_height() {
        return com.pelvaro.browser.R.dimen.ctx_selection_divider_height;
    }

    /**
     * The method name does not match the resource it returns, the mipmap ic_ww_launcher from
     * com.pelvaro.browser.R, so a search by resource name will not find this accessor under that
     * name. Mipmap ids go to a drawable lookup just like drawable ids.
     */
    public static int appIcon() {
        return com.pelvaro.browser.R.mipmap.ic_ww_launcher;
    }

    /**
     * From here to the end, accessors go back to the imported R class and return R.string ids
     * only, resolved with getString in the current locale like the earlier string ids.
     */
    public static int CITRIX_MAM_INTUNE_NOT_FOUND() {
        return R.string.CITRIX_MAM_INTUNE_NOT_FOUND;
    }

    public static int CITRIX_MAM_INTUNE_ENCRYPTION_NOT_SUPPORTED() {
        return R.string.CITRIX_MAM_INTUNE_ENCRYPTION_NOT_SUPPORTED;
    }

    public static int CITRIX_MAM_INVALID_APP() {
        return R.string.CITRIX_MAM_INVALID_APP;
    }

    public static int CITRIX_MAM_INTUNE_NOT_LICENSED() {
        return R.string.CITRIX_MAM_INTUNE_NOT_LICENSED;
    }

    public static int CITRIX_MAM_EDP_COMPLETED() {
        return R.string.CITRIX_MAM_EDP_COMPLETED;
    }

    public static int CITRIX_MAM_EDP_MIGRATING() {
        return R.string.CITRIX_MAM_EDP_MIGRATING;
    }

    public static int CITRIX_MAM_EDP_MIGRATION_ERROR() {
        return R.string.CITRIX_MAM_EDP_MIGRATION_ERROR;
    }

    /**
     * The FAILED_TO_GET_ENCRYPTION_KEYS message and its _TITLE counterpart further down are
     * separate resources split by two unrelated accessors; keeping them matched relies on the
     * names alone, since nothing in the code links them.
     */
    public static int CITRIX_MAM_FAILED_TO_GET_ENCRYPTION_KEYS() {
        return R.string.CITRIX_MAM_FAILED_TO_GET_ENCRYPTION_KEYS;
    }

    public static int CITRIX_MAM_INTUNE_FETCH_APP_CONFIG() {
        return R.string.CITRIX_MAM_INTUNE_FETCH_APP_CONFIG;
    }

    public static int CITRIX_MAM_AUTHENTICATING() {
        return R.string.CITRIX_MAM_AUTHENTICATING;
    }

    public static int CITRIX_MAM_FAILED_TO_GET_ENCRYPTION_KEYS_TITLE() {
        return R.string.CITRIX_MAM_FAILED_TO_GET_ENCRYPTION_KEYS_TITLE;
    }

    public static int CITRIX_MAM_INTUNE_FETCH_APP_CONFIG_FAILED() {
        return R.string.CITRIX_MAM_INTUNE_FETCH_APP_CONFIG_FAILED;
    }

    /**
     * Two permission-denied message ids differ only by the WITH_NEVER_ASK suffix; each returns its
     * own resource, and which one applies is decided wherever these accessors are called.
     */
    public static int CITRIX_MAM_INTUNE_PERMISSION_REQUEST_DENIED() {
        return R.string.CITRIX_MAM_INTUNE_PERMISSION_REQUEST_DENIED;
    }

    public static int CITRIX_MAM_INTUNE_PERMISSION_REQUEST_DENIED_WITH_NEVER_ASK() {
        return R.string.CITRIX_MAM_INTUNE_PERMISSION_REQUEST_DENIED_WITH_NEVER_ASK;
    }

    public static int CITRIX_MAM_TRANSITION_TO_MANAGEMENT_FAILED() {
        return R.string.CITRIX_MAM_TRANSITION_TO_MANAGEMENT_FAILED;
    }

    public static int CITRIX_MAM_TRANSITION_TO_MANAGEMENT_SUCCESS() {
        return R.string.CITRIX_MAM_TRANSITION_TO_MANAGEMENT_SUCCESS;
    }

    public static int CITRIX_MAM_HELP() {
        return R.string.CITRIX_MAM_HELP;
    }

    public static int CITRIX_MAM_RESTART_APP_TITLE() {
        return R.string.CITRIX_MAM_RESTART_APP_TITLE;
    }

    public static int CITRIX_MAM_RESTART_APP_MSG() {
        return R.string.CITRIX_MAM_RESTART_APP_MSG;
    }

    public static int CITRIX_MAM_RESTART_APP_FEATURE_MSG() {
        return R.string.CITRIX_MAM_RESTART_APP_FEATURE_MSG;
    }

    public static int CITRIX_MAM_WORX_HOME_IPC_FAILURE() {
        return R.string.CITRIX_MAM_WORX_HOME_IPC_FAILURE;
    }

    public static int CITRIX_MAM_WORXHOME_INSTALL_PLAY_STORE_REQUIRED() {
        return R.string.CITRIX_MAM_WORXHOME_INSTALL_PLAY_STORE_REQUIRED;
    }

    public static int CITRIX_MAM_NOTIFICATION() {
        return R.string.CITRIX_MAM_NOTIFICATION;
    }

    public static int CITRIX_MAM_CORRUPTED_APP() {
        return R.string.CITRIX_MAM_CORRUPTED_APP;
    }

    /**
     * The STARTING, CHECKING, INSTALLING, OPTIMIZING and PLEASE_WAIT ids are ordinary strings like
     * the rest; each one gives the same id on every call within a build.
     */
    public static int CITRIX_MAM_STARTING_SECURE_CONNECTION() {
        return R.string.CITRIX_MAM_STARTING_SECURE_CONNECTION;
    }

    public static int CITRIX_MAM_CHECKING_SESSION_STATE() {
        return R.string.CITRIX_MAM_CHECKING_SESSION_STATE;
    }

    public static int CITRIX_MAM_INSTALLING_APP() {
        return R.string.CITRIX_MAM_INSTALLING_APP;
    }

    public static int CITRIX_MAM_OPTIMIZING_FILES() {
        return R.string.CITRIX_MAM_OPTIMIZING_FILES;
    }

    public static int CITRIX_MAM_UNINSTALL_APP() {
        return R.string.CITRIX_MAM_UNINSTALL_APP;
    }

    public static int CITRIX_MAM_LOGON() {
        return R.string.CITRIX_MAM_LOGON;
    }

    public static int CITRIX_MAM_PLEASE_WAIT() {
        return R.string.CITRIX_MAM_PLEASE_WAIT;
    }

    public static int CITRIX_MAM_CHECKING_DEVICE_AND_APP_STATE() {
        return R.string.CITRIX_MAM_CHECKING_DEVICE_AND_APP_STATE;
    }

    public static int CITRIX_MAM_DECRYPTING_MEDIA_FILE() {
        return R.string.CITRIX_MAM_DECRYPTING_MEDIA_FILE;
    }

    /**
     * The GEOFENCE_BREACH message comes before its _TITLE accessor, the same reversed order seen
     * earlier; because nothing depends on method order, new accessors can be added anywhere in the
     * class.
     */
    public static int CITRIX_MAM_GEOFENCE_BREACH() {
        return R.string.CITRIX_MAM_GEOFENCE_BREACH;
    }

    public static int CITRIX_MAM_GEOFENCE_BREACH_TITLE() {
        return R.string.CITRIX_MAM_GEOFENCE_BREACH_TITLE;
    }

    public static int CITRIX_MAM_REMOVE_FAKE_LOCATION_APP() {
        return R.string.CITRIX_MAM_REMOVE_FAKE_LOCATION_APP;
    }

    public static int CITRIX_MAM_ADAL_LOGON_FAILED() {
        return R.string.CITRIX_MAM_ADAL_LOGON_FAILED;
    }

    public static int CITRIX_MAM_ALLOW_MOCK_LOCATION_SETTING_ENABLED() {
        return R.string.CITRIX_MAM_ALLOW_MOCK_LOCATION_SETTING_ENABLED;
    }

    public static int CITRIX_MAM_NSG_LOGON_FAILED() {
        return R.string.CITRIX_MAM_NSG_LOGON_FAILED;
    }

    /**
     * Like every accessor here, the last one checks nothing and cannot return null; if the string
     * is removed from the resources, the build fails at this line, not at run time.
     */
    public static int CITRIX_MAM_ADAL_NOT_FOUND() {
        return R.string.CITRIX_MAM_ADAL_NOT_FOUND;
    }

    public static int CITRIX_MAM_ADAL_SETTINGS_INVALID() {
        return R.string.CITRIX_MAM_ADAL_SETTINGS_INVALID;
    }
}
