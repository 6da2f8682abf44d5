/*
 * Acts as the browser's process-wide application object. On startup it sets up the management SDK,
 * logging, preferences, notification channels and a receiver for policy broadcasts, then either
 * reads managed policies or falls back to unmanaged defaults. When the app is wrapped or managed,
 * handlePolicyChanges reads each policy once into fields and registers a PolicyChangeHandler. That
 * handler rewrites the same fields under mLockObject when a policy changes and pushes each new
 * value to an analytics custom dimension. Other code reads the results through the getters, and a
 * static context lets static helpers and handlers reach the application.
 */
package com.pelvaro.browser;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import citrix.android.content.pm.PackageManager;
import citrix.android.webkit.WebView;

import citrixSuper.android.app.Application;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.mvpn.MvpnInitializer;
import com.pelvaro.browser.policies.PolicyChangeReceiver;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.mdx.common.MDXDictionary;
import com.pelvaro.mdx.sdk.MDXPolicy;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.media.WorxViewInitializer;
import com.pelvaro.media.server.WorxView;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.tnps.TNPSHelper;
import com.pelvaro.util.AppCleanerTask;
import com.pelvaro.util.SecurityUtils;
import com.pelvaro.util.Util;
import com.pelvaro.worx.sdk.CtxLog;
import com.pelvaro.worx.sdk.MDXApplication;
import com.pelvaro.worx.sdk.MDXPolicies;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Registers itself as its own activity lifecycle listener in ctx_onCreate; only the resumed and
 * paused callbacks do any work.
 */
public class MobileBrowserApplication extends Application implements android.app.Application.ActivityLifecycleCallbacks {
    private static final String TAG = "BrowserApplication";
    /**
     * Preference file name used only when the device is not shared; shared devices get a file
     * named after the current user instead.
     */
    private static final String SHARED_PREFS_FILE = "myprefers";
    public static final String BOOKMARK_LIST = "list";
    public static final String BOOKMARK_PREFS = "bookmark_prefs";
    public static final String BOOKMARK_THUMBNAIL = "thumbnail";
    public static final String FILE_PROVIDER_AUTHORITY =
            "com.pelvaro.browser.zipfileprovider";
    public static final String WEBSITE_PREFIX = "site_";
    public static final String WEBSITE_SIZE = "size";
    public static final String LASTURL = "lasturl";

    private static final String POLICY_CHANGE_ACTION = "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_CHANGED";
    private static final String MDM_REVOKED = "com.pelvaro.intent.action.DEVICE_REVOKED_OR_UNENROLLED";
    private static final String MDM_SELECTIVE_WIPE = "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_WIPED";

    private static final String USER_AGENT = "User Agent";
    private static final String INSTALLER_PACKAGE = "Installer package";
    private static final String IS_MANAGED = "Is App Managed";
    /**
     * Redirect URI handed to the MAM SDK through an OIDC config built in ctx_onCreate.
     */
    private static String OIDC_REDIRECT_URI = "ctxswoidc://oidc-longlivedtoken/login";

    /**
     * Sets the opt-out flag to the inverse of isGoogleAnalyticsEnabled, so sAnalyticsDetail must
     * already hold the new policy value; both callers run setAnalyticsDetailPolicy immediately
     * before this.
     */
    public void enableGoogleAnalytics() {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        if(isGoogleAnalyticsEnabled()) {
            googleAnalytics.setAppOptOut(false);
        } else {
            googleAnalytics.setAppOptOut(true);
        }
    }

    private SharedPreferences mPrefs;
    private boolean mIsPopupEnabled = false;
    private String mShowOption;
    private String mPreloadedBookmark;
    private boolean mPrivateBrowsing = false;

    private boolean mIsMigrateToPlayStoreEnabled = false;
    /**
     * Starts at the default of 72 and changes only from the grace period policy; an empty policy
     * value puts it back to 72.
     */
    private int mMigrateToPlayStoreGracePeriod = MIGRATE_TO_PLAY_STORE_GRACE_PERIOD_DEFAULT;
    private static final String MIGRATE_TO_PLAY_STORE_GRACE_PERIOD = "MigrateToPlayStoreGracePeriod";
    private static final int MIGRATE_TO_PLAY_STORE_GRACE_PERIOD_DEFAULT = 72;
    private static final String ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE = "EnableMigrateToPlayStoreGuide";
    private static final boolean MIGRATE_TO_PLAY_STORE_ENABLE_DEFAULT = false;

    // GMS Analytics related
    private static final String ANALYTICS_DETAIL_POLICY = "AnalyticsDetail";

    /**
     * Static copy of the application context, assigned at the start of ctx_onCreate; it is null
     * before that, so the static helpers and handlers that read it must not run earlier.
     */
    private static Context mContext;

    /**
     * Guards the policy-backed fields while PolicyChangeHandler rewrites them from incoming
     * messages.
     */
    final private Object mLockObject = new Object();

    private boolean mIsDomDisabled = false;
    /**
     * Starts as true, so cookies count as disabled until the unmanaged branch of ctx_onCreate
     * clears it or handlePolicyChanges reads DisableCookies.
     */
    private boolean mIsCookieDisabled = true;
    private boolean mIsCrashlyticsEnabled = true;


    private static final String POLICY_ENABLE_CRASHLYTICS="WorxWebEnableCrashTelemetry";
    private static final String POLICY_BLOCK_POPUP = "WorxWebBlockPopups";
    private boolean mIsPacFileEnabled = true;
    private static final String PAC_FILE_URL = "PACFileURL";

    private boolean mIsMobileSite = true;
    private boolean mIsLocationAccessEnabled = false;

    private UserChangeHandler mUserChangeHandler = new UserChangeHandler();

    static private final String DISABLE_HTML5_LOCAL_STORAGE = "DisableHTML5LocalStorage";
    static private final String DISABLE_COOKIES = "DisableCookies";
    static private final String ANALYTICS_DETAIL_COMPLETE = "AnalyticsDetailComplete";
    static private final String ANALYTICS_DETAIL_ANONYMOUS = "AnalyticsDetailAnonymous";
    static private final String ANALYTICS_DETAIL_DISABLED = "AnalyticsDetail_Disabled_";
    static private final String PRIVATE_BROWSING = "privateBrowsing";
    static private final String HARDWARE_ACCELERATION = "hardwareAcceleration";
    static private final String PRELOADED_BOOKMARK = "preloadedBookmark";

    /**
     * Raw block-popup policy value; isPopupEnabled weighs it against the user's saved choice.
     */
    private boolean mPolicyValueBlockPopup = false;

    private static final String ENABLE_OFFLINE_PAGE = "EnableOfflinePage";
    private boolean mIsOfflinePageEnabled = false;

    static private final String DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD = "DisableHttpTrafficForDownload";
    private boolean mDisableHttpTrafficForDownload = false;
    /**
     * Static so the static setAnalyticsDetailPolicy can assign it; until a policy is read it stays
     * at complete detail.
     */
    private static String sAnalyticsDetail = ANALYTICS_DETAIL_COMPLETE;

    @Override
    public void ctx_onCreate() {
        super.ctx_onCreate();
        // Assigned first because the SDK initializers below and every later use of
        // getCurrentApplicationContext depend on it.
        mContext = citrix.android.app.Application.getApplicationContext(this);
        registerActivityLifecycleCallbacks(this);
        // Initialize the MAM SDK so that it can perform the required work
        MamSdk.initialize(mContext);
        // The instance is fetched only after initialize, and the OIDC redirect is configured on it
        // before MVPN setup runs.
        MamSdk mamSdk = MamSdk.getInstance(mContext, null);
        MamSdk.OidcConfig oidcConfig = MamSdk.OidcConfig.builder()
                .redirectURI(OIDC_REDIRECT_URI)
                .build();
        mamSdk.setOidcConfiguration(mContext, oidcConfig);
        MvpnInitializer.initialize(mContext);

        // Logging is initialized before the setAttribute calls below, which attach managed state,
        // installer package and user agent to the log.
        CtxLog.initialize(mContext, false);
        boolean isManaged = MDXApplication.isManaged(this);
        String packageName = citrix.android.app.Application.getPackageName(this);
        String installerPackageName = PackageManager.getInstallerPackageName(citrix.android.app.Application.getPackageManager(this), packageName);
        String value_isManaged = Boolean.toString(isManaged);
        Log.i(TAG, IS_MANAGED + " = " + value_isManaged);
        Log.i(TAG, INSTALLER_PACKAGE + " = " + installerPackageName);
        Log.i(TAG, USER_AGENT + " = " + Util.getUserAgentString(true));
        CtxLog.setAttribute(IS_MANAGED, value_isManaged);
        CtxLog.setAttribute(INSTALLER_PACKAGE, installerPackageName);
        CtxLog.setAttribute(USER_AGENT, Util.getUserAgentString(true));
        Log.i(TAG, "Version_Code : 27227897, MDX_VERSION : Release_21.8.5-8, IS_PRODUCTION_BUILD : true, WORXMEDIA_VERSION : Release_21.10.0-+, VIEWCERTIFICATE_VERSION : Release_21.10.0-+, SECUREAPPSCOMMON_VERSION : Release_21.10.0-+");

        // Preferences must be opened here, before mPrefs is read on the next line and before
        // handlePolicyChanges, which stores the migration timestamp through getPrefsInstance.
        initiliaseSharedPreferences();

        // Defaults to true when nothing is saved; isPopupEnabled uses it only once the override
        // flag has been set.
        mIsPopupEnabled = mPrefs.getBoolean("popup", true);

        // Send the version information to TNPS
        TNPSHelper.updateVersionInfo(mContext);

        // Check and use the App managed settings
        boolean isAppWrapped = MDXProvider.isThisAppWrapped((Application)this);

        // Managed branch lets policies decide cookies, crash reporting and analytics. The
        // unmanaged branch starts crash reporting except on dev builds and switches cookies on,
        // because mIsCookieDisabled defaults to true.
        if (isAppWrapped || MdxWorx.isManaged()) {
            handlePolicyChanges();
        } else {
            if (!Util.isDevBuild()) {
                Util.startCrashlytics(mContext);
            }
            mIsCookieDisabled = false;
            enableCookies(true);
        }
        Log.d(TAG, "Is shared device = " + Util.isSharedDevice(citrix.android.app.Application.getApplicationContext(this)));
        // The show option is reset to the list view on every start.
        mShowOption = BOOKMARK_LIST;
        mPreloadedBookmark = mPrefs.getString(PRELOADED_BOOKMARK, "");
        // Private browsing always starts off at launch, even though writePrivateBrowsing also
        // saves the value to preferences.
        mPrivateBrowsing = false;
        // One receiver listens for three actions: a policy change, device revocation or
        // unenrollment, and a selective wipe.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(POLICY_CHANGE_ACTION);
        intentFilter.addAction(MDM_REVOKED);
        intentFilter.addAction(MDM_SELECTIVE_WIPE);
        citrix.android.app.Application.registerReceiver(this, new PolicyChangeReceiver(), intentFilter);
        UrlRestriction.setBlockPage(citrix.android.app.Application.getString(this, R.string.blocked_page_url));

        WorxViewInitializer.initialize(citrix.android.app.Application.getApplicationContext(this),new WorxViewCallback());
        MDXProvider.setUserAgent(this, null, Util.getUserAgentString(true));

        // Puts AppQuitProvider back to its default enabled state at startup, undoing a disable
        // made by restartApp.
        MobileBrowserApplication.resetApp(mContext);
        // Subscribes UserChangeHandler to user dictionary notifications; the returned registration
        // flag is only logged.
        boolean isRegistered = MDXDictionary.startNotification((Application)this, "MDXUserDictionary", new Messenger(mUserChangeHandler));
        Log.d(TAG, "Is app registered with MDX: " + isRegistered);

        Util.scheduleLDJob((Application)this);

        UserAlert.initialize(this);

        // Send Analytics for app wrapped scenario
        if (MDXProvider.isThisAppWrapped((Application)this) || MdxWorx.isManaged()){
            // Runs only on the managed path, after handlePolicyChanges has filled the fields and
            // sAnalyticsDetail that sendCustomDimensions reports.
            if(isGoogleAnalyticsEnabled()) sendCustomDimensions();
        }
        // Notification channels exist only from Android 8.0, so they are created only there:
        // downloads at low importance, the default channel at default importance.
        if (Util.isOreoOrAbove()) {
            Util.createNotificationChannel(this, citrix.android.content.Context.getString(mContext, R.string.strDownloads),
                    Util.getDownloadNotificationChannelId(), NotificationManager.IMPORTANCE_LOW);
            Util.createNotificationChannel(this, citrix.android.content.Context.getString(mContext, R.string.default_notifications_channel_name),
                    Util.getDefaultNotificationChannelId(), NotificationManager.IMPORTANCE_DEFAULT);
        }
        // Cancels the notification posted under id 2 each time the process starts.
        cancelTunnelExpiredNotification();
    }

    /**
     * On a shared device the preference file is named after the current user, so each user's
     * settings are kept apart; otherwise one fixed file is used.
     */
    private void initiliaseSharedPreferences() {
        if (Util.isSharedDevice(citrix.android.app.Application.getApplicationContext(this))) {
            mPrefs = citrix.android.app.Application.getSharedPreferences(this,
                    Util.getCurrentUser(citrix.android.app.Application.getApplicationContext(this)),
                    Context.MODE_PRIVATE);
         } else {
            mPrefs = citrix.android.app.Application.getSharedPreferences(this,  SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        }
    }

    /**
     * Disables AppQuitProvider with flags 0 instead of DONT_KILL_APP; on Android, changing a
     * component's enabled state without DONT_KILL_APP can make the system stop the app's process.
     * UserChangeHandler calls this when a new user logs in, and only a missing package is caught.
     */
    public static void restartApp(Context context){
        try{
            Context myContext = citrix.android.content.Context.createPackageContext(context,
                    citrix.android.content.Context.getPackageName(context), 0);
            ComponentName componentName = new ComponentName(myContext, AppQuitProvider.class);
            PackageManager.setComponentEnabledSetting(citrix.android.content.Context.getPackageManager(context), componentName,
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException exception) {
            Log.e(TAG, Log.getStackTraceString(exception));
        }
    }

    /**
     * Restores AppQuitProvider to its default state with DONT_KILL_APP, so the running process
     * survives the change. A missing package or an unknown component is only logged.
     */
    public static void resetApp(Context context){
        try{
            Context myContext = citrix.android.content.Context.createPackageContext(context,
                    citrix.android.content.Context.getPackageName(context), 0);
            ComponentName componentName = new ComponentName(myContext, AppQuitProvider.class);
            PackageManager.setComponentEnabledSetting(citrix.android.content.Context.getPackageManager(context), componentName,
                    android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    android.content.pm.PackageManager.DONT_KILL_APP);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException exception) {
            Log.d(TAG, exception.getLocalizedMessage());
        } catch (IllegalArgumentException exception) {
            Log.d(TAG, exception.getLocalizedMessage());
        }
    }

    /**
     * Changes the process-wide CookieManager, so the setting applies to every WebView at once.
     */
    public void enableCookies(boolean enable) {
        CookieManager.getInstance().setAcceptCookie(enable);
    }

    /**
     * Acts only on message code 65537; any other code is ignored. A non-empty current user means
     * someone logged in, and an empty one means a log-off.
     */
    static class UserChangeHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 65537:
                    String user = Util.getCurrentUser(mContext);
                    Log.d(TAG, "Dictionary changed called");
                    if (!TextUtils.isEmpty(user)) {
                        Log.d(TAG, "New user logged-in = " + Util.getCurrentUser(mContext));
                        restartApp(mContext);
                    } else { // User logging off
                        // On log-off every notification is cancelled before
                        // Cleanup.clearEntireData wipes the app's data.
                        NotificationManager notificationManager = (NotificationManager) citrix.android.content.Context.getSystemService(mContext, Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        Cleanup.clearEntireData(null);
                        Log.d(TAG, "User logged off = " + Util.getCurrentUser(mContext));
                    }
                    break;
            }
        }
    }

    /**
     * Holds the application only weakly; a message that arrives after the application is gone is
     * dropped.
     */
    static class PolicyChangeHandler extends Handler {
        WeakReference<MobileBrowserApplication> mBrowserApp;

        public PolicyChangeHandler(MobileBrowserApplication browserApp) {
            mBrowserApp = new WeakReference<MobileBrowserApplication>(browserApp);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String policyName = data.getString("policyName");
            String policyValue = data.getString("newValue");
            // Boolean.parseBoolean returns true only for "true" in any case, so a null or other
            // value reads as false in every boolean branch. The grace period, analytics and PAC
            // branches use policyValue directly instead.
            boolean value = Boolean.parseBoolean(policyValue);
            MobileBrowserApplication browserApp = mBrowserApp.get();
            if (browserApp==null)
                return;
            if (DISABLE_HTML5_LOCAL_STORAGE.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    // The policy means disable, so storage gets the inverse: a value of true turns
                    // storage off, sets mIsDomDisabled to true and sends "TRUE" to dimension 8.
                    TabsCache.instance().disableHtml5LocalStorage(!value);
                    browserApp.mIsDomDisabled = value;
                    AnalyticsHelper.updateCustomDimension(getCurrentApplicationContext(), 8, String.valueOf(browserApp.mIsDomDisabled).toUpperCase(Locale.ENGLISH));
                }
            } else if (DISABLE_COOKIES.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    browserApp.mIsCookieDisabled = value;
                    // A value of true stops cookie acceptance and clears stored cookies; a value
                    // of false turns acceptance back on but cannot bring back cookies already
                    // cleared.
                    browserApp.enableCookies(!value);
                    if (value) {
                        Cleanup.clearCookies();
                    }
                    AnalyticsHelper.updateCustomDimension(getCurrentApplicationContext(), 9, String.valueOf(browserApp.mIsCookieDisabled).toUpperCase(Locale.ENGLISH));
                }
            } else if ("DisableLocation".equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    // The policy disables location, so the field stores the inverse; dimension 6
                    // reports the disable flag again, for example "TRUE" when the policy value is
                    // true.
                    browserApp.mIsLocationAccessEnabled = !value;
                    AnalyticsHelper.updateCustomDimension(getCurrentApplicationContext(), 6, String.valueOf(!browserApp.mIsLocationAccessEnabled).toUpperCase(Locale.ENGLISH));
                }
            } else if (POLICY_BLOCK_POPUP.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    browserApp.mPolicyValueBlockPopup = value;
                    AnalyticsHelper.updateCustomDimension(getCurrentApplicationContext(), 7, String.valueOf(browserApp.mPolicyValueBlockPopup).toUpperCase(Locale.ENGLISH));
                }
            } else if (POLICY_ENABLE_CRASHLYTICS.equals(policyName)){
                synchronized (browserApp.mLockObject) {
                    // Only stores the crash-reporting flag; nothing starts or stops here, and
                    // isCrashlyticsEnabled reads the field later.
                    browserApp.mIsCrashlyticsEnabled = value;
                }
            } else if (ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    browserApp.mIsMigrateToPlayStoreEnabled = value;
                    // The timestamp is written only while enabled and while none is stored (0), so
                    // the first enable time persists across later changes and restarts; disabling
                    // does not clear it.
                    if(value && browserApp.getPrefsInstance().getLong("migrate_to_play_store_policy_time", 0) == 0) {
                        browserApp.getPrefsInstance().edit().putLong("migrate_to_play_store_policy_time", System.currentTimeMillis()).apply();
                    }
                }
            }else if (MIGRATE_TO_PLAY_STORE_GRACE_PERIOD.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    // An empty value restores 72; non-numeric text makes Integer.parseInt throw
                    // NumberFormatException, which nothing here catches.
                    if(!Util.isNullOrEmptyString(policyValue)) {
                        browserApp.mMigrateToPlayStoreGracePeriod = Integer.parseInt(policyValue);
                    } else {
                        browserApp.mMigrateToPlayStoreGracePeriod = MIGRATE_TO_PLAY_STORE_GRACE_PERIOD_DEFAULT;
                    }
                }
            } else if(ANALYTICS_DETAIL_POLICY.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    // Updates the static detail level first, because enableGoogleAnalytics reads
                    // it to decide the opt-out.
                    setAnalyticsDetailPolicy(policyValue);
                    browserApp.enableGoogleAnalytics();
                }
            } else if(PAC_FILE_URL.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    // PAC counts as enabled whenever the URL is non-empty; the URL itself is not
                    // kept here.
                    browserApp.mIsPacFileEnabled = !Util.isNullOrEmptyString(policyValue);
                    AnalyticsHelper.updateCustomDimension(getCurrentApplicationContext(), 15, String.valueOf(browserApp.mIsPacFileEnabled).toUpperCase(Locale.ENGLISH));
                }
            } else if(ENABLE_OFFLINE_PAGE.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    browserApp.mIsOfflinePageEnabled = value;
                    AnalyticsHelper.updateCustomDimension(getCurrentApplicationContext(), 16, String.valueOf(browserApp.mIsOfflinePageEnabled).toUpperCase(Locale.ENGLISH));
                }
            } else if (DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD.equals(policyName)) {
                synchronized (browserApp.mLockObject) {
                    browserApp.mDisableHttpTrafficForDownload = value;
                    AnalyticsHelper.updateCustomDimension(getCurrentApplicationContext(), 27, String.valueOf(browserApp.mDisableHttpTrafficForDownload).toUpperCase(Locale.ENGLISH));
                }
            }
        }
    }

    public void handlePolicyChanges() {
        PolicyChangeHandler handler = new PolicyChangeHandler(this);
        // One Messenger wraps one handler and is registered for every policy at the end of this
        // method, so all later changes arrive through handleMessage.
        Messenger mMessenger = new Messenger(handler);


        // Each policy is read once here so the fields are correct before the change messenger is
        // registered below.
        MDXPolicy policy = new MDXPolicy((Application)this);
        mIsDomDisabled = policy.getBoolean(DISABLE_HTML5_LOCAL_STORAGE);
        TabsCache.instance().disableHtml5LocalStorage(!mIsDomDisabled);
        Log.d(TAG, "Is HTML5 local storage disabled " + mIsDomDisabled);

        mIsCookieDisabled = policy.getBoolean(DISABLE_COOKIES);
        Log.d(TAG, "Are cookies disabled " + mIsCookieDisabled);

        // The policy disables location, so the inverse is stored: DisableLocation true gives false
        // here.
        mIsLocationAccessEnabled = !policy.getBoolean("DisableLocation");
        Log.d(TAG, "Is location access enabled " + mIsLocationAccessEnabled);

        mPolicyValueBlockPopup=policy.getBoolean(POLICY_BLOCK_POPUP);
        Log.d(TAG, "Are pop-ups enabled " + mPolicyValueBlockPopup);


        // Crash reporting starts only when isCrashlyticsEnabled agrees, which also excludes dev
        // builds and FedRamp customers.
        mIsCrashlyticsEnabled=policy.getBoolean(POLICY_ENABLE_CRASHLYTICS);
        if(isCrashlyticsEnabled()){
            Util.startCrashlytics(this);
        } else {
            Log.d(TAG, "Crashlytics disabled, mIsCrashlytics value is " + mIsCrashlyticsEnabled);
        }

        // Applies the cookie policy to CookieManager; when cookies are disabled, stored ones are
        // cleared as well.
        enableCookies(!mIsCookieDisabled);
        if (mIsCookieDisabled) {
            Cleanup.clearCookies();
        }
        // Migrate To Play Store Guide
        if (Util.isNullOrEmptyString(policy.getString(ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE))) {
            mIsMigrateToPlayStoreEnabled = MIGRATE_TO_PLAY_STORE_ENABLE_DEFAULT;
        } else {
            mIsMigrateToPlayStoreEnabled = policy.getBoolean(ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE);
        }

        // Same rule as the change handler: only the first enable stores a timestamp.
        if (mIsMigrateToPlayStoreEnabled && getPrefsInstance().getLong("migrate_to_play_store_policy_time", 0) == 0) {
            getPrefsInstance().edit().putLong("migrate_to_play_store_policy_time", System.currentTimeMillis()).apply();
        }

        // An empty policy gives the default of 72; otherwise the policy's integer is used.
        if (Util.isNullOrEmptyString(policy.getString(MIGRATE_TO_PLAY_STORE_GRACE_PERIOD))) {
            mMigrateToPlayStoreGracePeriod = MIGRATE_TO_PLAY_STORE_GRACE_PERIOD_DEFAULT;
        } else {
            mMigrateToPlayStoreGracePeriod = policy.getInt(MIGRATE_TO_PLAY_STORE_GRACE_PERIOD);
        }
        Log.d(TAG,"Migrate to play store grace period: "+mMigrateToPlayStoreGracePeriod);
        // An empty analytics policy becomes complete detail in setAnalyticsDetailPolicy.
        setAnalyticsDetailPolicy(policy.getString(ANALYTICS_DETAIL_POLICY));
        enableGoogleAnalytics();

        mIsPacFileEnabled = !Util.isNullOrEmptyString(policy.getString(PAC_FILE_URL));
        Log.d(TAG, "Is " + "PAC File Enabled: " + mIsPacFileEnabled);

        // Offline pages
        if(!Util.isNullOrEmptyString(policy.getString(ENABLE_OFFLINE_PAGE)))
            mIsOfflinePageEnabled = policy.getBoolean(ENABLE_OFFLINE_PAGE);
        Log.d(TAG, "Are Offline Pages Enabled " + mIsOfflinePageEnabled);
        // Disable HTTP
        if(!Util.isNullOrEmptyString(policy.getString(DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD)))
            mDisableHttpTrafficForDownload = policy.getBoolean(DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD);
        Log.d(TAG, "Is Disable HTTP Traffic Policy Enabled " + mDisableHttpTrafficForDownload);
        // Register all the policies which we need
        MDXPolicies.setPolicyChangeMessenger((Application)this, ANALYTICS_DETAIL_POLICY, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, DISABLE_HTML5_LOCAL_STORAGE, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, DISABLE_COOKIES, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, "DisableLocation", mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, POLICY_BLOCK_POPUP, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, POLICY_ENABLE_CRASHLYTICS, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, MIGRATE_TO_PLAY_STORE_GRACE_PERIOD, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, ENABLE_MIGRATE_TO_PLAY_STORE_GUIDE, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, PAC_FILE_URL, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, ENABLE_OFFLINE_PAGE, mMessenger);
        MDXPolicies.setPolicyChangeMessenger((Application)this, DISABLE_HTTP_TRAFFIC_FOR_DOWNLOAD, mMessenger);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public String getShowOption() {
        return mShowOption;
    }

    /**
     * True only when the build is not a dev build, the customer is not FedRamp and the policy flag
     * is on.
     */
    public boolean isCrashlyticsEnabled() {
        return !Util.isDevBuild()
            && !Util.isFedRampCustomer(mContext) && mIsCrashlyticsEnabled;
    }

    /**
     * The user's own choice wins once writePopupOption has run. For example, with a block policy
     * of true and no saved choice this returns false; after writePopupOption(true) it returns true
     * whatever the policy says.
     */
    public boolean isPopupEnabled() {
        if(mPrefs.getBoolean("popup_policy_overridden",false)){
            return mIsPopupEnabled;
        }else{
            return !mPolicyValueBlockPopup;
        }
    }

    /**
     * Saves the current show option under BOOKMARK_PREFS; setShowOption alone changes only memory.
     */
    public void writeShowBookmarkOption() {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(BOOKMARK_PREFS, mShowOption);
        ed.apply();
    }

    public void setShowOption(String option) {
        mShowOption = option;
    }

    /**
     * Setting the override flag makes isPopupEnabled ignore the block policy from now on,
     * including after restarts, because the flag is persisted.
     */
    public void writePopupOption(boolean isPopup) {
        mIsPopupEnabled = isPopup;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("popup_policy_overridden",true);
        editor.putBoolean("popup", isPopup);
        editor.apply();
    }

    public String getPreloadedBookmark() {
        return mPreloadedBookmark;
    }

    /**
     * Saves, updates the field, then reports whether a bookmark is set to dimension 11: an empty
     * or null value sends "FALSE".
     */
    public void writePreloadedBookmark(String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PRELOADED_BOOKMARK, value);
        editor.apply();
        mPreloadedBookmark=value;
        AnalyticsHelper.updateCustomDimension(this, 11, String.valueOf(!Util.isNullOrEmptyString(value)).toUpperCase(Locale.ENGLISH));

    }
    public boolean getPrivateBrowsing(){
        return mPrivateBrowsing;
    }
    /**
     * Kept both in memory and in preferences, although ctx_onCreate resets the field to false on
     * each start.
     */
    public void writePrivateBrowsing(boolean value){
        mPrivateBrowsing = value;
        SharedPreferences.Editor editor=mPrefs.edit();
        editor.putBoolean(PRIVATE_BROWSING, value);
        editor.apply();
    }

    /**
     * Only persisted; no field here mirrors it.
     */
    public void writeHardwareAcceleration(boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(HARDWARE_ACCELERATION, value);
        editor.apply();
    }

    /**
     * Null or empty becomes complete; any other value is trimmed, so " AnalyticsDetailAnonymous "
     * is stored as "AnalyticsDetailAnonymous". The stored text is then sent as dimension 10.
     */
    private static void setAnalyticsDetailPolicy(String policyValue) {
        sAnalyticsDetail = Util.isNullOrEmptyString(policyValue) ? ANALYTICS_DETAIL_COMPLETE : policyValue.trim();
        AnalyticsHelper.updateCustomDimension(getCurrentApplicationContext(), 10, sAnalyticsDetail);
    }

    /**
     * Analytics turns off only for FedRamp customers or when the detail matches the disabled
     * constant, ignoring case; any other text, even unknown values, keeps it on.
     */
    public boolean isGoogleAnalyticsEnabled(){
        return (!Util.isFedRampCustomer(mContext) && (!sAnalyticsDetail.equalsIgnoreCase(ANALYTICS_DETAIL_DISABLED)));
    }

    public boolean isDomEnabled(){
        return !mIsDomDisabled;
    }

    public boolean isCookieEnabled(){
        return !mIsCookieDisabled;
    }

    /**
     * Returns null if called before ctx_onCreate has run.
     */
    public static Context getCurrentApplicationContext() {
        return mContext;
    }

    public boolean isLocationAccessEnabled(){
        return mIsLocationAccessEnabled;
    }

    /**
     * Builds a fresh branding ImageView on each call, using the caller's context.
     */
    public View getAppSpecificView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_sw_wordmark_white_svg);
        return imageView;
    }

    public Drawable getAppSpecificDrawable(Context context) {
        return Util.getDrawable(context, R.drawable.activationscreen_secureweb);
    }

    /**
     * Starts an AppCleanerTask on the given context when the app becomes managed.
     */
    public void onTransitionToManaged(Context context) {
        AppCleanerTask appCleanerTask = new AppCleanerTask(context);
        appCleanerTask.execute();
    }

    /**
     * Given to WorxViewInitializer in ctx_onCreate; supplies random bytes from SecurityUtils and
     * the file provider authority.
     */
    class WorxViewCallback implements WorxView.WorxViewCallback{

        @Override
        public byte[] getRandomBytes() {
            return SecurityUtils.getRandomBytes(citrix.android.app.Application.getApplicationContext(MobileBrowserApplication.this));
        }

        @Override
        public String getFileProviderAuthority() {
            return FILE_PROVIDER_AUTHORITY;
        }
    }

    public SharedPreferences getPrefsInstance(){
        return mPrefs;
    }

    public boolean isMigrationGuideOn() {
        return mIsMigrateToPlayStoreEnabled;
    }

    public int getMigrationGracePeriod() {
        return mMigrateToPlayStoreGracePeriod;
    }

    public boolean isOfflinePageEnabled() {
        return mIsOfflinePageEnabled;
    }

    public boolean disableHttpTraffic() {
        return mDisableHttpTrafficForDownload;
    }

    /**
     * Sends one event that starts a new session and carries every policy dimension, using the same
     * indices as the single updates in PolicyChangeHandler so both paths write the same slots.
     * Booleans are sent upper-case. Dimension 22 uses isPopupEnabled and so includes the user's
     * override, while dimension 7 is the raw policy.
     */
    public void sendCustomDimensions() {
        AnalyticsHelper.getTracker(mContext, AnalyticsHelper.TrackerName.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                .setNewSession()
                .setCustomDimension(1, getCIDForGoogleAnalytics(mContext))
                .setCustomDimension(7, String.valueOf(getmPolicyValueBlockPopup()).toUpperCase(Locale.ENGLISH))
                .setCustomDimension(8, String.valueOf(!isDomEnabled()).toUpperCase(Locale.ENGLISH))
                .setCustomDimension(9, String.valueOf(!isCookieEnabled()).toUpperCase(Locale.ENGLISH))
                .setCustomDimension(10, getsAnalyticsDetail())
                .setCustomDimension(15, String.valueOf(isPacFileEnabled()).toUpperCase(Locale.ENGLISH))
                .setCustomDimension(6, String.valueOf(!isLocationAccessEnabled()).toUpperCase(Locale.ENGLISH))
                .setCustomDimension(16, String.valueOf(isOfflinePageEnabled()).toUpperCase(Locale.ENGLISH))
                .setCustomDimension(27, String.valueOf(disableHttpTraffic()).toUpperCase(Locale.ENGLISH))
                .setCustomDimension(22, String.valueOf(!isPopupEnabled()).toUpperCase(Locale.ENGLISH))
                .setCustomDimension(25, String.valueOf(Util.isSecureMailInstalled(this)).toUpperCase(Locale.ENGLISH))
                .build());
        Log.d("AnalyticsHelper", "Custom dimensions set");

    }

    /**
     * Any detail level other than complete, ignoring case, gives a fixed anonymous label.
     * Otherwise the result is the domain of the user's email, or "Could Not Compute" when that
     * domain is empty.
     */
    public String getCIDForGoogleAnalytics(Context context) {
        if (!getsAnalyticsDetail().equalsIgnoreCase(ANALYTICS_DETAIL_COMPLETE)) {
            return "Anonymous Company ID";
        } else {
            String emailAddress= Util.getEmailAddress(context);
            String cid = Util.getDomainFromEmail(emailAddress);
            return TextUtils.isEmpty(cid) ? "Could Not Compute" : cid;
        }
    }

    /**
     * Returns the raw block-popup policy, ignoring any user override.
     */
    public boolean getmPolicyValueBlockPopup() {
        return mPolicyValueBlockPopup;
    }

    public String getsAnalyticsDetail() {
        return sAnalyticsDetail;
    }

    public boolean isPacFileEnabled() {
        return mIsPacFileEnabled;
    }

    private void cancelTunnelExpiredNotification() {
        NotificationManager notificationManager = (NotificationManager) citrix.android.content.Context.getSystemService(mContext, Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
    }

    /**
     * WebView.pauseTimers and resumeTimers act on every WebView in the process, so a WebView
     * created just for this call is enough. Timers resume whenever any activity resumes.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        android.webkit.WebView webView = WebView.createObject(activity);
        webView.resumeTimers();
    }

    /**
     * Pausing on every activity pause stops JavaScript timers for all WebViews until the next
     * resume.
     */
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        android.webkit.WebView webView = WebView.createObject(activity);
        webView.pauseTimers();
    }

    /**
     * The remaining lifecycle callbacks do nothing; they are present only to satisfy the
     * interface.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
