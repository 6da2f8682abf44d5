/*
 * Sends Google Analytics events and custom-dimension hits for the browser, but only when the app
 * is wrapped or managed and the application reports analytics as enabled. sendEvent is the main
 * path. It checks that gate, then drops events whose feature flag is off. It then thins some
 * events so only every tenth one is sent, using counters kept in the application's preferences.
 * Finally it builds an event hit on the single cached tracker that getTracker creates lazily. The
 * other helpers reuse the same gate and tracker to set custom dimensions, toggle automatic screen
 * tracking, or classify a URL's characters.
 */
package com.pelvaro.browser.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.R;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.policies.IWorxWebPolicy;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so the tracker cache and downsample table are shared by every caller
 * in the process.
 */
public class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    /**
     * These strings are sent verbatim as hit fields, so editing one separates new reports from
     * earlier data. The filters below compare by text, so EVENT_CANCEL, LABEL_CANCEL and CANCEL,
     * all "Cancel", are indistinguishable to them.
     */
    public static final String EVENT_APP_LAUNCH = "AppLaunch";
    public static final String LABEL_APP_LAUNCH_FROM_EXTERNAL_APP = "ExternalApp";
    public static final String LABEL_APP_LAUNCH_FROM_APP_DRAWER = "AppDrawer";

    public static final String CATEGORY_TABS_SCREEN = "TabsScreenEvents";
    public static final String EVENT_TABS_BUTTON_PRESSED = "TabsButtonPressed";

    public static final String EVENT_NEW_TAB_FROM_TAB_SCREEN = "NewTab";
    public static final String EVENT_CLOSE_TAB_FROM_TAB_SCREEN = "CloseTab";

    public static final String CATEGORY_SETTINGS = "SettingScreenEvents";
    public static final String EVENT_CLEAR_ALL_DATA = "ClearAllData";
    public static final String EVENT_CLEAR_HISTORY = "ClearHistoy";
    public static final String EVENT_CLEAR_CACHE = "ClearCache";
    public static final String EVENT_CLEAR_COOKIES = "ClearCookies";
    public static final String EVENT_CLEAR_SAVED_USERNAMES_AND_PASS = "ClearUsernameAndPassword";
    public static final String EVENT_DEFAULTS_CLEARED = "DefaultsCleared";
    public static final String EVENT_HOME_PAGE_UPDATED = "HomePageUpdated";
    public static final String EVENT_HOME_PAGE_SET = "HomePageSet";
    public static final String EVENT_SETTINGS_EXPORTED = "SettingsExported";
    public static final String EVENT_APP_LEVEL_PERMISSION_SET = "AppLevelPermissionSet";
    public static final String LABEL_PERMISSION_GRANTED = "Granted";
    public static final String LABEL_PERMISSION_NOT_GRANTED = "NotGranted";
    public static final String LABEL_PERMISSION_NOT_GRANTED_WITH_DONT_ASK_AGAIN = "NotGrantedWithDontAskAgain";

    // TNPS Analytics
    public static final String CATEGORY_TNPS = "TNPS";
    public static final String EVENT_APP_RATED = "App Rated";
    public static final String EVENT_DIALOG_DISMISSED = "Dialog Dismissed";
    public static final String EVENT_DIALOG_SHOWN = "App Rating Dialog Displayed Event";
    public static final String EVENT_ISSUE_REPORTED = "App Rating User Did Report Issue Event";
    public static final String EVENT_TAP_BAD_SMILEY = "App Rating User Did Tap Could Be Better Smiley Event";
    public static final String EVENT_TAP_GREAT_SMILEY = "App Rating User Did Tap Great Smiley Event";
    public static final String EVENT_FEEDBACK_GIVEN = "Feedback Sent";
    public static final String LABEL_FEEDBACK_NOT_SM = "Feedback not sent by Secure Mail";
    public static final String LABEL_FEEDBACK_SM = "Feedback sent by Secure Mail";


    public static final String CATEGORY_WEBVIEW = "WebViewEvents";
    public static final String EVENT_SEARCH_OR_URL = "SearchOrURLEvent";
    public static final String LABEL_SEARCH = "Search";
    public static final String LABEL_URL = "URL";
    public static final String EVENT_TOGGLE_VIEW_MODE = "ViewModeToggled";
    public static final String LABEL_MOBILE_VIEW = "Toggled to Mobile View";
    public static final String LABEL_DESKTOP_VIEW = "Toggled to Desktop View";

    public static final String EVENT_REFRESH = "Refresh";
    public static final String EVENT_CANCEL = "Cancel";
    public static final String LABEL_CANCEL = "Cancel";
    public static final String EVENT_PULL_TO_REFRESH = "Pull To Refresh";
    public static final String EVENT_EXIT = "Exit";
    public static final String LABEL_EXIT_FROM_MENU = "Menu";
    public static final String LABEL_EXIT_CLOSE_ALL_TABS = "CloseAllTabs";
    public static final String LABEL_EXIT_BACK_BUTTON = "BackButton";
    public static final String DIALOG_EVENTS_OBJECT_NAME = "DialogEvents";
    public static final String DLG_EXIT_CLICK = "ExitDialogClick";
    public static final String OK = "OK";
    public static final String CANCEL = "Cancel";
    public static final String LABEL_SUCCESS = "Success";
    public static final String LABEL_FAILURE = "Failure";

    public static final String EVENT_FILE_CHOOSER = "StartFileChooser";
    public static final String EVENT_ADDRESS_BAR_COPY_URL = "AddressBarCopyURL";
    public static final String EVENT_ADDRESS_BAR_PASTE = "AddressBarPaste";

    public static final String CATEGORY_URL = "URLCategory";
    public static final String EVENT_BACK_PRESSED = "BackPressed";
    public static final String EVENT_FORWARD_PRESSED = "ForwardPressed";
    public static final String EVENT_AUTO_SUGGESTED_URL_USED = "AutoSuggestedURLUsed";
    public static final String EVENT_ENTER_PRESSED_FROM_ADDRESS_BAR = "GoOrEnterPressedFromAddressBar";

    public static final String CATEGORY_HOME_PAGE = "HomePageEvents";
    public static final String EVENT_HOME_BUTTON_TAPPED = "HomeButtonTapped";

    public static final String CATEGORY_DOWNLOAD = "DownloadEvents";
    public static final String EVENT_DOWNLOAD_SUCCESS = "DownloadSuccess";
    public static final String EVENT_DOWNLOAD_FAILURE = "DownloadFailure";
    public static final String LABEL_MIME_TYPE = "Mime Type : ";
    public static final String LABEL_ACCEPT_ALL_FILES = "AcceptAllFiles";
    public static final String EVENT_DELETE_DOWNLOADED_FILE = "DeleteDownloadedFile";
    public static final String EVENT_SORT_ORDER_CHANGE = "DownloadListSortOrderChange";
    public static final String LABEL_SORT_ORDER_DATE = "SortByDate";
    public static final String LABEL_SORT_ORDER_SIZE = "SortBySize";

    public static final String CATEGORY_BOOKMARKS = "BookMarkEvents";
    public static final String EVENT_BOOKMARK = "BookMarkEvent";
    public static final String LABEL_BOOKMARK_ITEM_UPDATED = "ItemUpdated";
    public static final String LABEL_BOOKMARK_ITEM_INSERTED = "ItemInserted";
    public static final String EVENT_BOOKMARK_DELETED = "BookMarkDeleted";

    public static final String CATEGORY_OFFLINE_PAGES = "OfflinePagesEvents";
    public static final String EVENT_HTTP_CREDENTIALS = "HTTPCredentialsEntered";
    public static final String EVENT_SSL_ERROR = "SSLError";
    public static final String LABEL_CONTINUE = "Continue";
    public static final String EVENT_OFFLINE_PAGE_SAVED = "OfflinePageSaved";
    public static final String EVENT_ARCHIVE_RETRIEVAL = "ArchiveRetrieval";
    public static final String LABEL_ARCHIVE_RETRIEVAL_SUCCESS = "ArchiveRetrivalSuccess";
    public static final String LABEL_ARCHIVE_RETRIEVAL_FAIL = "ArchiveRetrivalFailed";
    public static final String EVENT_REWRITE_CTXMOBILEBROWSER_SCHEME = "Rewrite CtxMobileBrowser Scheme";
    public static final String LABEL_CTXMOBILEBROWSER = "ctxmobilebrowser";
    public static final String LABEL_CTXMOBILEBROWSER_S = "ctxmobilebrowsers";
    public static final String EVENT_DELETE_OFFLINE_PAGES = "DeleteOfflinePage";
    public static final String LABEL_VIEW_CERTIFICATE = "ViewCertificate";

    /**
     * Index constants here are custom-dimension slot numbers meant to be passed as the index
     * argument of updateCustomDimension.
     */
    public static final int CID_INDEX = 1;
    public static final String CID_ANONYMOUS_VALUE = "Anonymous Company ID";
    public static final String CID_COULD_NOT_COMPUTE = "Could Not Compute";
    public static final int CD_DISABLE_LOCATION_INDEX = 6;
    public static final int CD_WORX_WEB_BLOCK_POP_UPS_INDEX = 7;
    public static final int CD_DISABLE_HTML5_LOCAL_STORAGE_INDEX = 8;
    public static final int CD_DISABLE_COOKIES_INDEX = 9;
    public static final int CD_ANALYTICS_DETAILS = 10;
    public static final int CD_WORX_WEB_PRE_LOAD_BOOKMARKS_INDEX = 11;
    public static final int CD_UI_CUSTOMIZATIONS = 12;
    public static final int CD_URL_RESTRICTIONS = 13;
    public static final int CD_WEB_PASSWORD_CACHING = 14;
    public static final int CD_PAC_FILE_URL = 15;
    public static final int CD_ENABLE_OFFLINE_PAGE = 16;
    public static final int CD_IS_HOME_PAGE_SET = 21;
    public static final int CD_IS_POP_UP_DISABLED = 22;
    public static final String HOME_PAGE_SET_BY_USER = "SetByUser";
    public static final String HOME_PAGE_CLEARED = "HomePageCleared";
    public static final int CD_IS_SECURE_MAIL_CONFIGURED = 25;
    public static final int CD_DISABLE_HTTP_TRAFFIC = 27;
    public static final String HOME_PAGE_SET_BY_POLICY = "SetByPolicy";
    public static final String HOME_PAGE_NOT_SET = "NotSet";

    static final int DOWN_SAMPLING_COUNT = 10;
    private static final int DEFAULT_COUNT = 0;
    /**
     * Maps an event's category, action or label text to N, meaning only one in N occurrences is
     * sent; the static block below fills it.
     */
    private static final Map<String, Integer> sDownsampleEvents = new HashMap<>();
    public static final String GSInfoCollectionCategory = "Globalization_Info_Collection";
    public static final String URLCharacterSetGSCollectionEvent = "URL_Character_Set";
    public static final String URLContainsOnlyASCIIChar = "Contains_Only_ASCII_Char";
    public static final String URLContainsUnicodeChar = "Contains_Unicode_Char";
    public static final String UI_CUSTOMIZATION_SHOW_ALL = "ShowAll";
    public static final String UI_CUSTOMIZATION_HIDE_ALL = "HideAll";
    public static final String UI_CUSTOMIZATION_HIDE_ADDRESS = "HideAddress";
    public static final String UI_CUSTOMIZATION_READ_ONLY_ADDRESS_BAR = "ReadOnlyAddressBar";
    static {
        // Both entries use 10, so a search-or-URL event or an app-launch event goes out once per
        // ten calls with the same id.
        sDownsampleEvents.put(EVENT_SEARCH_OR_URL, 10);
        sDownsampleEvents.put(EVENT_APP_LAUNCH, 10);
    }

    // Important and frequent events, only sent when their feature flag is enabled
    private static final List<String> importantAndFreqeuntEvents = Arrays.asList(
            EVENT_SEARCH_OR_URL, EVENT_ADDRESS_BAR_COPY_URL, EVENT_ADDRESS_BAR_PASTE, EVENT_ENTER_PRESSED_FROM_ADDRESS_BAR
    );
    // Verbose events
    private static final List<String> verboseEvents = Arrays.asList(
            EVENT_REFRESH, EVENT_CANCEL, EVENT_EXIT, EVENT_AUTO_SUGGESTED_URL_USED, EVENT_FORWARD_PRESSED, EVENT_BACK_PRESSED
    );

    /**
     * APP_TRACKER is the only constant, so every caller in this class shares one tracker.
     */
    public enum TrackerName {
        // production ID
        APP_TRACKER,
    }

    /**
     * Read and written only inside the synchronized getTracker, which keeps lazy creation to one
     * tracker per key.
     */
    private static HashMap<TrackerName, Tracker> sTrackers = new HashMap<>();

    /**
     * Creates the tracker on the first request for a key and returns the cached one afterwards.
     * Because containsKey is checked rather than a null value, whatever is stored, including null
     * from the default branch, is kept.
     */
    synchronized public static Tracker getTracker(Context context, TrackerName trackerId) {
        if (!sTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            Tracker tracker = null;

            switch (trackerId) {
                case APP_TRACKER:
                    Log.i(TAG, "Using Production Google Analytics Tracker ID");
                    // Tracker settings come from the XML resource passed to newTracker, not from
                    // code.
                    tracker = analytics.newTracker(R.xml.analytics_app_tracker_production);
                    break;
                default:
                    break;
            }
            sTrackers.put(trackerId, tracker);
        }
        return sTrackers.get(trackerId);
    }

    /**
     * Sends one event hit. It returns without sending if the category or action is empty, the app
     * is neither wrapped nor managed, analytics is disabled, the event's feature flag is off, or
     * downsampling holds it back.
     */
    public static void sendEvent(String category, String action, String label, int value,
            Context context) {
        // The application context must be a MobileBrowserApplication for this cast; the same cast
        // appears in each helper below.
        MobileBrowserApplication mba = (MobileBrowserApplication) citrix.android.content.Context.getApplicationContext(context);
        if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(action) &&
                (MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged()) &&
                mba.isGoogleAnalyticsEnabled()) {
            // Only category and action are compared against the two flag lists; the label is not,
            // so a matching label alone never suppresses an event.
            if ((importantAndFreqeuntEvents.contains(category)
                    || importantAndFreqeuntEvents.contains(action))
                    && !FeatureFlags.isGAImporantAndFrequentEventsEnabled())
                return;
            if ((verboseEvents.contains(category)
                    || verboseEvents.contains(action))
                    && !FeatureFlags.isGAVerboseEventsEnabled())
                return;

            // Lookup order is category, then action, then label, and the first hit wins. For
            // example, ("WebViewEvents", "SearchOrURLEvent", "Search") finds 10 through its
            // action.
            Integer downsamplingCountValue = sDownsampleEvents.get(category);
            if (downsamplingCountValue == null) {
                downsamplingCountValue = sDownsampleEvents.get(action);
                if (downsamplingCountValue == null) {
                    downsamplingCountValue = sDownsampleEvents.get(label);
                }
            }

            // The counter id includes the label, so each label is counted separately. A null label
            // adds nothing, while an empty label still adds a trailing colon, giving a different
            // id.
            if (downsamplingCountValue != null) {
                // Only every n-th occurrence of a downsampled event is sent
                String id = category + ":" + action + (label != null ? (":" + label) : "");
                // A missing key reads as 0, so the first call for an id yields repeat 1.
                int repeat = mba.getPrefsInstance().getInt(id, DEFAULT_COUNT) + 1;

                // With N = 10, calls 1 to 9 store counts 1 to 9 and send nothing. On call 10,
                // repeat is 10, which is not below 10, so it falls through to send. Each
                // suppressed call writes the preferences once.
                if (repeat < downsamplingCountValue) {
                    mba.getPrefsInstance().edit().putInt(id, repeat).apply();
                    return;
                } else {
                    // Resetting to 0 before sending starts the next cycle of N calls. A send that
                    // later fails still consumes the cycle.
                    mba.getPrefsInstance().edit().putInt(id, DEFAULT_COUNT).apply();
                }
            }
            Tracker tracker = getTracker(context, TrackerName.APP_TRACKER);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory(category);
            eventBuilder.setAction(action);
            if (!TextUtils.isEmpty(label))
                eventBuilder.setLabel(label);
            // A positive caller value is sent unchanged. Otherwise a downsampled event sends N, so
            // one hit stands for N occurrences, and any other event sends 1.
            if (value > 0) {
                eventBuilder.setValue(value);
            } else {
                if (downsamplingCountValue != null) {
                    eventBuilder.setValue(downsamplingCountValue.intValue());
                } else {
                    eventBuilder.setValue(1);
                }
            }

            // Sending is done by the library's tracker. This method neither reports nor retries a
            // failed delivery.
            tracker.send(eventBuilder.build());
            Log.d(TAG, "Category : " + category + " Action : " + action + " Label : " + label);
        }
    }

    /**
     * Reports whether a non-empty URL is pure ASCII. Passing -1 as the value, with no downsample
     * entry for these strings, makes each hit carry value 1; null or empty input sends nothing.
     */
    public static void sendUrlGaEvent(String urlToCheck, Context context){
        if(!TextUtils.isEmpty(urlToCheck)) {
            // \A and \z anchor the whole string, and \p{ASCII} covers code points 0 to 127. For
            // example, "example.com" counts as ASCII only, while "café.com" falls to the Unicode
            // branch. An empty string would match, but the check above excludes it.
            if (urlToCheck.matches("\\A\\p{ASCII}*\\z")) {
                sendEvent(GSInfoCollectionCategory, URLCharacterSetGSCollectionEvent, URLContainsOnlyASCIIChar, -1, context);
            } else {
                sendEvent(GSInfoCollectionCategory, URLCharacterSetGSCollectionEvent, URLContainsUnicodeChar, -1, context);
            }
        }
    }

    /**
     * Sets one custom dimension through an event hit under the same wrapped-or-managed and
     * analytics-enabled gate as sendEvent. An empty or null value sends nothing, so the empty
     * string from getUICustomization's default case is never sent.
     */
    public static void updateCustomDimension(Context context, int index, String value) {
        MobileBrowserApplication mba = (MobileBrowserApplication) citrix.android.content.Context.getApplicationContext(context);
        if (!TextUtils.isEmpty(value)
                && (MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged())
                && mba.isGoogleAnalyticsEnabled()) {
            Tracker tracker = getTracker(context, TrackerName.APP_TRACKER);
            // setNewSession starts a new analytics session with this hit. No category or action is
            // set on the builder; only the dimension at the given index is attached.
            HitBuilders.EventBuilder customDimensionBuilder = new HitBuilders.EventBuilder()
                    .setNewSession()
                    .setCustomDimension(index, value);
            tracker.send(customDimensionBuilder.build());
            Log.d(TAG, "Custom dimension updated for index " + index + " to value " + value);
        }
    }

    /**
     * Checks feature flag to see if GA Screen Event Auto Tracking can be
     * enabled or disabled
     */
    public static void checkGAScreenEventsFlag(Context context) {
        MobileBrowserApplication mba = (MobileBrowserApplication) citrix.android.content.Context.getApplicationContext(context);
        if ((MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged())
                && mba.isGoogleAnalyticsEnabled()) {
            Tracker tracker = getTracker(context, TrackerName.APP_TRACKER);
            boolean enabled = FeatureFlags.isGAScreenEventsEnabled();
            // The flag value is applied on every call, so calling again after the flag changes
            // switches automatic activity tracking on or off to match.
            tracker.enableAutoActivityTracking(enabled);
            Log.d(TAG, "GA Screen events enabled: " + enabled);
        }
    }

    /**
     * Maps a UI customization policy value to the text used for the CD_UI_CUSTOMIZATIONS
     * dimension. Switching on a null enum throws NullPointerException.
     */
    public static String getUICustomization(IWorxWebPolicy.UiCustomization uiCustomization) {
        switch(uiCustomization) {
            case SHOW_ALL:
            return UI_CUSTOMIZATION_SHOW_ALL;
            case HIDE_ALL:
            return UI_CUSTOMIZATION_HIDE_ALL;
            case HIDE_ADDRESS:
            return UI_CUSTOMIZATION_HIDE_ADDRESS;
            case READ_ONLY_ADDRESS_BAR:
            return UI_CUSTOMIZATION_READ_ONLY_ADDRESS_BAR;
            default:
            // Any constant not listed above yields "", which updateCustomDimension treats as empty
            // and skips.
            return "";
        }
    }
}
