/*
 * Holds shared values for the browser: preference file name, URL schemes and prefixes, intent
 * extra keys, bookmark flag values, context menu ids, ports, notification ids and preference keys.
 */
package com.pelvaro.util;

//SecureWeb constants
public class Constants {

    /**
     * Shared Preferences file Name.
     */
    public final static String PREFERENCE_FILE = "SecureWeb_Settings.worxweb";

    /**
     * PlayStore package name
     */
    public final static String PLAYSTORE_SECURE_WEB_PACKAGE_NAME = "com.pelvaro.browser.droid";

    /**
     * URL schemes of the application
     */
    public final static String CTX_BROWSER = "ctxmobilebrowser";
    /**
     * Resolves to "ctxmobilebrowsers", the scheme above with an "s" appended in the way https
     * extends http.
     */
    public final static String CTX_BROWSER_S = "ctxmobilebrowser" + 's';

    // HTTP
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    // Intent extras
    public static final String EXTRA_ID_NEW_TAB = "EXTRA_ID_NEW_TAB";
    public static final String EXTRA_ID_URL = "EXTRA_ID_URL";

    // Scheme
    public static final String HTTP_SCHEME = HTTP;
    public static final String HTTPS_SCHEME = HTTPS;
    public static final String FILE_SCHEME = "file:///";
    public static final String ABOUT_SCHEME = "about";


    public static final String ANCHOR_TYPE = "AnchorType";
    public static final String WEBVIEW_URL = "webview_url";
    public static final String HTTP_WWW = HTTP_SCHEME + "://www.";
    public static final String HTTPS_WWW = HTTPS_SCHEME + "://www.";
    public static final String HTTP_SITE = HTTP_SCHEME + "://";
    public static final String HTTPS_SITE = HTTPS_SCHEME + "://";
    public static final String WWW = "www.";
    /**
     * Resolves to "about:blank".
     */
    public static final String ABOUT_BLANK_URL = ABOUT_SCHEME + ":blank";
    public static final String TITLE = "title";
    public static final String PERCENTAGE = "%";

    // Bookmark Constants
    public static final String IS_BOOKMARK = "1";
    /**
     * Like IS_BOOKMARK, these all hold "1", so they are told apart only by where they are used.
     * ROOT_PARENT alone holds "0".
     */
    public static final String IS_POLICY_BOOKMARK = "1";
    public static final String IS_HOMEPAGE = "1";
    public static final String IS_FOLDER = "1";
    public static final String IS_ARCHIVED = "1";
    public static final String ROOT_PARENT = "0";

    // WebView Context Menu
    public static final int CONTEXT_MENU_OPEN = 1;
    /**
     * The values are not consecutive; 2 is not among these ids.
     */
    public static final int CONTEXT_MENU_OPEN_IN_NEW_TAB = 3;
    public static final int CONTEXT_MENU_DOWNLOAD = 4;
    public static final int CONTEXT_MENU_COPY = 5;
    public static final int CONTEXT_MENU_SEND_MAIL = 6;
    public static final int CONTEXT_MENU_SHARE = 7;

    // Http and https ports
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;

    // Empty Realm
    public static final String EMPTY_REALM = "empty_string";

    // Downloads Offline Directory
    public final static String OFFLINE_DIRECTORY = "offline";
    //Default Motion Event Y co-ordinate value
    public final static int DEFAULT_MOTION_EVENT_Y = -1;
    /**
     * Distinct ids keep these notifications from replacing one another, since posting with an id
     * already shown updates that notification.
     */
    public final static int DOWNLOADS_NOTIFICATION_ID = 1;
    public final static int TUNNEL_EXPIRY_NOTIFICATION_ID = 2;
    public final static int DOWNLOAD_SERVICE_NOTIFICATION_ID = 3;
    public final static int SUCCESS_DISPLAY_DURATION = 2000; // 2 secs
    public static final String POPUP_POLICY_OVERRIDDEN = "popup_policy_overridden";
    public static final String POPUP = "popup";
    public static final String LAST_MIGRATION_GUIDE_VIEWED_TIME = "last_migration_guide_viewed_time";
    public static final String MIGRATE_TO_PLAY_STORE_POLICY_START_TIME = "migrate_to_play_store_policy_time";
    /**
     * Only a platform fragment, not a full user agent string.
     */
    public static final String DESKTOP_USER_AGENT = "X11; Linux X86_64";
}
