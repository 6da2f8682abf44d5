/*
 * Runs the browser's main screen, with one WebView per tab held in TabsCache and swapped in and
 * out of m_viewGroup, and the address field in the action bar (sUrlText) driving navigation. Typed
 * text goes through loadAddress: it is rewritten, valid URLs load directly, and other text goes to
 * a UrlValidationTask whose onValidationCompleted loads a store address or falls back to a search
 * URL. Policy fetch callbacks and PolicyChangeHandler update mUiCustomization, the home page and
 * password caching under m_lock, and initializeUiCustomizations reapplies control visibility.
 * Lifecycle methods pause and resume the cached views, flush cookies, and tear tabs down through
 * cleanup, guarded by m_bCleanupDone.
 */
package com.pelvaro.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import citrix.android.app.Application;
import citrix.android.content.CursorLoader;
import citrix.android.content.pm.PackageManager;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.archive.AddArchiveDialogFragment;
import com.pelvaro.browser.archive.ArchiveDBUpdater;
import com.pelvaro.browser.archive.ArchiveRetreivalAsyncTask;
import com.pelvaro.browser.archive.ArchivedPageInfo;
import com.pelvaro.browser.archive.WebArchivesActivity;
import com.pelvaro.browser.baidu.BaiduStoreHelper;
import com.pelvaro.browser.bookmark.AddBookmarkDialogFragment;
import com.pelvaro.browser.bookmark.AutoSuggestAdapter;
import com.pelvaro.browser.bookmark.Bookmark;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.downloadsui.DownloadList;
import com.pelvaro.browser.homepage.HomePageInfo;
import com.pelvaro.browser.homepage.HomePageUpdater;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.logcollector.onAppBundleCollectedListener;
import com.pelvaro.browser.policies.IWorxWebPolicy;
import com.pelvaro.browser.policies.PolicyFetchTask;
import com.pelvaro.browser.policies.PolicyManager;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.pulltorefresh.WebViewPullToRefreshLayout;
import com.pelvaro.browser.tabs.TabBarTablet;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.browser.tabs.TabsPhone;
import com.pelvaro.common.activitylauncher.ResolverFragment;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.mdx.sdk.AccountInfo;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.tnps.TNPSHelper;
import com.pelvaro.tnpscommon.RatingDialogFragment;
import com.pelvaro.tnpscommon.RatingTriggerManager;
import com.pelvaro.util.AutoCompleteTextViewUtils;
import com.pelvaro.util.SecurityUtils;
import com.pelvaro.util.UrlValidationTask;
import com.pelvaro.util.Util;
import com.pelvaro.worx.sdk.MDXPolicies;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Implements the callbacks it registers on its own objects: URL validation results from
 * UrlValidationTask, clicks from the bottom action buttons and back/forward, rating dialog events,
 * pull-to-refresh, and cancellation of the file-chooser resolver dialog.
 */
public class WebViewActivity extends BaseActivity
        implements UrlValidationTask.UrlValidationListener, View.OnClickListener,
                   RatingTriggerManager.RatingEventListener,
                   WebViewPullToRefreshLayout.OnRefreshListener, ResolverFragment.DialogCancelListener {

    /**
     * Only SECURITY_STATE_SECURE produces the lock icon (see getLockIcon);
     * loadAddressAfterValidation sets SECURE or NOT_SECURE from the URL scheme alone.
     */
    public enum SecurityState {
        SECURITY_STATE_NOT_SECURE, SECURITY_STATE_SECURE, SECURITY_STATE_MIXED, SECURITY_STATE_BAD_CERTIFICATE
    }

    static final String TAG = "WebViewActivity";
    public static final String HttpProtocol = "http://";
    public static final String HttpsProtocol = "https://";
    /**
     * The WebView for which the most recent context menu was built; onContextItemSelected asks it
     * for the focused link's href when the menu item is an anchor action.
     */
    static WebView mContextView;
    /**
     * addTab refuses to open a tab once TabsCache holds this many, and the tablet plus button is
     * greyed out when the count reaches it.
     */
    public static final int MAX_ALLOWED_TABS = 10;
    /**
     * Accepted in addition to ACTION_VIEW by both initializeUi and ctx_onNewIntent, where the
     * intent data URI becomes the address to load.
     */
    public static final String CUSTOM_INTENT_ACTION_VIEW = "com.pelvaro.browser.intent.action.VIEW";
    /**
     * Result extras from the tab list screen: NEW_TAB together with NEW_TAB_URL opens a tab,
     * RESTORE_TAB together with TAB_INDEX switches to an existing one.
     */
    public static final String NEW_TAB = "NewTab";
    public static final String NEW_TAB_URL = "URL";
    public static final String RESTORE_TAB = "RestoreTab";
    public static final String TAB_INDEX = "TabIndex";
    /**
     * Extra holding a URL to open; read on create and, with FROM_BOOKMARKS set, on a new intent.
     */
    public static final String APP_URL_INTENT_KEY = "APP_URL";
    /**
     * String list of cookie header values that setCookie applies to the intent's URL before the
     * page is loaded.
     */
    public static final String COOKIE_HEADER_ARRAY_INTENT_KEY = "COOKIE_HEADER_ARRAY";
    public static final String FROM_BOOKMARKS = "fromBookmarks";
    /**
     * Long row id of a saved offline page; -1 from getLongExtra means the extra is absent.
     */
    public static final String LOAD_ARCHIVE_FROM_ROW_ID = "FROM_ARCHIVE_ROW_ID";
    /**
     * Width of a tablet tab bar entry in dp, converted to pixels with Util.pxFromDp in newTab.
     */
    private static final float TAB_WIDTH = 200.0f;
    /**
     * REFRESH and STOP are written into the refresh button's view id, so the id itself records
     * whether the next click reloads or stops.
     */
    protected static final int REFRESH = 0;
    protected static final int STOP = 1;
    /**
     * Request codes for startActivityForResult, matched in ctx_onActivityResult.
     */
    protected static final int TABACTIVITY_RESULTCODE = 100;
    protected static final int FILECHOOSER_RESULTCODE = 99;

    protected static final int REQUEST_CODE_MENU_ITEM_DOWNLOADS = 1000;
    private static final String RATING_DIALOG_FRAGMENT_TAG = "rating_dialog";
    /**
     * Message.what used with requestFocusNodeHref; arg1 carries the context menu item id (1, 3, 5,
     * 6 or 7) so the handler thread knows which action to complete with the href.
     */
    public static final int FOCUS_NODE_HREF = 100002;

    /**
     * Names of private app directories, created through getDir with MODE_PRIVATE.
     */
    private static final String APP_CACHE = "appcache";
    private static final String DATABASE_PATH = "database";
    private static final String AcceptAllFiles = "*/*";
    private static final String IconDirectoryName = "icons";

    ImageButton m_refreshButton;
    private ImageButton m_back;
    private ImageButton m_forward;
    private ImageButton mTabsMenuButton;
    private ImageButton mBookmarkMenuButton;
    private ImageButton mOverFlowMenuButton;

    private View mActionMenu;

    private ImageButton m_CloseTab;
    private TextView m_TitleTab;
    protected ViewGroup m_viewGroup;

    WebView m_webView;
    private LinearLayout mtabBarlinearlayout;
    private static MobileBrowserApplication m_BrowserApplication;
    @VisibleForTesting
    static AutoCompleteTextView sUrlText;
    private static ImageButton sTextActionIcon;
    private InputMethodManager m_InputMethodManager;
    private int m_FaviconSize;
    ProgressBar progressHorizontal;
    /**
     * TabsCache index of the tab on screen; it also becomes the WebView's view id, so tab bar
     * buttons and mSearchMap keys use the same number.
     */
    static int m_CurrentTabIndex = 0;
    String m_address;
    private AutoSuggestAdapter m_adapter;
    /**
     * Pending file chooser callback; while non-null, openFileChooser ignores new requests, and it
     * is cleared after the result or a cancel.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    protected Activity mActivity;
    /**
     * Formats the timestamp used as the prefix of temporary camera image files.
     */
    private static final SimpleDateFormat IMAGE_NAME_FORMATTER =
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    private static final String IMAGE_SUFFIX = ".jpg";
    private static final String CAMERA_PATH = "camera";
    /**
     * Content URI of the camera temp file, used as the chooser result when the returned intent
     * carries no data URI.
     */
    private Uri mCapturedImageURI;
    /**
     * Main-thread handler, used to scroll the tablet tab bar after a new tab has been laid out.
     */
    private Handler m_Handler = new Handler();
    /**
     * Background thread whose handler receives FOCUS_NODE_HREF messages; started in initializeUi
     * and quit in ctx_onDestroy and ctx_finish.
     */
    private HandlerThread m_ContextMenuHandler;
    private String mAppCachePath;
    /**
     * True from the end of initialise until ctx_onPause; when false, initializeUi(IWorxWebPolicy)
     * defers loading through mLoadIntentUrl.
     */
    private boolean mVisible;

    /**
     * Messenger wrapping a PolicyChangeHandler; created once, only for MDX accounts, in
     * registerForMDXPolicyChanges.
     */
    Messenger mMessenger;
    /**
     * Static, so the launch analytics and TNPS launch event are sent only for the first onCreate
     * in the process.
     */
    private static boolean isLaunch = true;

    protected boolean mFindDialogVisible;

    protected View mFindActionBarView;
    private View mUrlActionBarView;

    private EditText mFindEditText;
    private TextView mFindCount;
    private ImageButton mFindUp;
    private ImageButton mFindDown;
    private ImageView mClearFindText;
    private ImageButton mFindCancel;
    /**
     * Hit-test result types for which no context menu is offered; filled by
     * initaliseUnhandledList.
     */
    private ArrayList<Integer> mUnhandledResultList;

    /**
     * Cached reflective handle for the hidden findIndex method, looked up on first use in
     * getActiveIndex.
     */
    private Method mFindIndexMethod;
    /**
     * Makes cleanup run its teardown once; set at the end of cleanup and cleared again in
     * initialise.
     */
    private boolean m_bCleanupDone = false;
    boolean m_bTablet = false;
    /**
     * HIDE_ALL hides the action bar, tabs, menus, action menu and context menus; HIDE_ADDRESS
     * hides only the address field; READ_ONLY_ADDRESS_BAR leaves it visible but disabled.
     */
    IWorxWebPolicy.UiCustomization mUiCustomization = IWorxWebPolicy.UiCustomization.SHOW_ALL;
    HomePageInfo mHomePageInfo = null;
    /**
     * True while a PolicyFetchTask is running, so initialise does not start a second fetch.
     */
    boolean mFetchingPolicies = false;
    AccountInfo.ACCOUNT_TYPE mAccountType = AccountInfo.ACCOUNT_TYPE.Unknown;
    /**
     * Guards the policy-derived fields written by initialise's fetch callback and by
     * PolicyChangeHandler.
     */
    Object m_lock = new Object();
    private CookieManager mCookieManager;

    private BookmarkCheck mBookmarkCheck;

    /**
     * When empty under HIDE_ALL, the Bookmarks menu item is removed from both menus.
     */
    private String mPreloadedBookmarks;

    /**
     * The %s is replaced with the URL-encoded text in search() when typed text is treated as a
     * query.
     */
    private final String SEARCH_ENGINE = "http://www.google.com/m?q=%s";
    private final Pattern URL_PATTERN = Patterns.WEB_URL;
    private final int LOADER_ID = 101;

    /**
     * Maps a WebView id to the raw typed text waiting for background validation;
     * onValidationCompleted reads and removes the entry for that id.
     */
    private HashMap<Integer, String> mSearchMap = new HashMap<>();
    /**
     * Set when an address was ready before the activity was visible; initialise loads m_address
     * and clears it.
     */
    private boolean mLoadIntentUrl;
    /**
     * Written from the policy fetch callback and, under m_lock, from PolicyChangeHandler; exposed
     * by getPasswordCachingEnable.
     */
    boolean mPasswordCachingEnabled;

    /**
     * Holds cookie flush subscriptions from syncCookieManager; ctx_onPause clears it, which
     * disposes flushes still in flight while keeping the container usable.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    @SuppressLint("NewApi")
    LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return CursorLoader.createObject(WebViewActivity.this, BookmarkAndFeatureContentProvider.CONTENT_URI,
                    BookmarkAndFeatureContentProvider.BookmarksProjection, "isHomePage = ?", new String[]{"1"},
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mHomePageInfo = (cursor != null && cursor.moveToFirst()) ? new HomePageInfo(cursor) : null;
            invalidateOptionsMenu();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Bundle key read back after WebView.saveState; ctx_onSaveInstanceState drops it when its
     * bytes exceed MAX_BUNDLE_SIZE.
     */
    private static final String WEBVIEW_CHROMIUM_STATE = "WEBVIEW_CHROMIUM_STATE";

    /**
     * 800 * 1024 = 819,200 bytes.
     */
    private static final int MAX_BUNDLE_SIZE = 800 * 1024;
    /**
     * Popup menus are created on first use and re-inflated on every show, so their items reflect
     * the current page.
     */
    private PopupMenu mMenuOverflow;
    private PopupMenu mMenuBookmarksContainer;

    /**
     * Maximum suggestion rows for each orientation, read from integer resources in initializeUi.
     */
    private int mLinesPortrait;
    private int mLinesLandscape;

    /**
     * Time of the last "too many tabs" toast; addTab suppresses another within 2000 ms.
     */
    private long mToastTime = 0;

    /**
     * 10 * 60 * 1000 = 600,000 ms, the age after which removeLogFileIfExists deletes the zipped
     * log.
     */
    private static final long TIME_TO_DELETE_LOGS = 10 * 60 * 1000;

    /**
     * 100 * 1000 = 100,000 ms, the delay before reportIssue deletes the zipped log it attached.
     */
    private static final long TIME_TO_DELAY_DELETE_LOGS = 100 * 1000;
    private WebViewPullToRefreshLayout mPullToRefresh;
    /**
     * When true, ctx_onResume skips the legal compliance dialog and calls initialise directly.
     */
    private static boolean sIsInTestMode = false;

    @Override
    public void onDialogDismissed() {
        AnalyticsHelper.sendEvent(
                "TNPS", "Dialog Dismissed", null, -1, this);
        Log.d(TAG, "Rating Dialog Dismissed");
    }

    @Override
    public void onAppRated() {
        AnalyticsHelper.sendEvent("TNPS", "App Rated", null, -1, this);
    }

    @Override
    public void onFeedbackGiven() {
        AnalyticsHelper.sendEvent("TNPS", "Feedback Sent",
                "Feedback sent by Secure Mail", -1, this);
    }

    @Override
    public void onFeedbackGiven(String feedback) {
        AnalyticsHelper.sendEvent("TNPS", "Feedback Sent",
                "Feedback not sent by Secure Mail", -1, this);
        Intent mailIntent = Util.getMailIntent
                ("feedback@support.example", feedback,
                        citrix.android.app.Activity.getString(this, R.string.subject_feedback_mail));
        if (Util.isIntentResolved(mailIntent, citrix.android.app.Activity.getPackageManager(this))) {
            citrix.android.app.Activity.startActivity(this, mailIntent);
        }
    }

    @Override
    public void onTapGreatSmiley() {
        AnalyticsHelper.sendEvent(
                "TNPS", "App Rating User Did Tap Great Smiley Event",
                null, -1, this);
        Log.d(TAG, "Rating Dialog Great Smiley Tapped");
    }

    @Override
    public void onTapBadSmiley() {
        AnalyticsHelper.sendEvent(
                "TNPS",
                "App Rating User Did Tap Could Be Better Smiley Event",
                null,
                -1,
                this);
        Log.d(TAG, "Rating Dialog Bad Smiley Tapped");
    }

    @Override
    public void showRatingDialog() {
        Log.d(TAG, "Show Rating Dialog");
        if (isFinishing()) {
            return;
        }

        DialogFragment dialog =
                (DialogFragment) getFragmentManager().findFragmentByTag(RATING_DIALOG_FRAGMENT_TAG);
        if (dialog != null) {
            return;
        }
        // 2 for tablets, 1 for phones
        int appVersion = Util.isTablet(this) ? 2 : 1;
        // Passes the subject, app name, device kind, whether reporting an issue would fail, and
        // the support address to the dialog.
        dialog = RatingDialogFragment.newInstance(
                citrix.android.app.Activity.getString(this, R.string.subject_feedback_mail),
                citrix.android.app.Activity.getString(this, R.string.app_name),
                appVersion,
                TNPSHelper.willReportIssueAndSendFeedabackFail(mActivity),
                MDXProvider.getXMSupportEmailAddress(mActivity));
        dialog.show(getFragmentManager(), RATING_DIALOG_FRAGMENT_TAG);
        AnalyticsHelper.sendEvent(
                "TNPS", "App Rating Dialog Displayed Event", null, -1, this);
    }

    @Override
    public void reportIssue() {
        AnalyticsHelper.sendEvent(
                "TNPS",
                "App Rating User Did Report Issue Event",
                null,
                -1,
                this);
        String title = citrix.android.app.Activity.getResources(this).getString(R.string.strConnectionDialogMsg);
        final ProgressDialog progressDialog =
                Util.createProgressDialog(this, title, null, false);
        progressDialog.show();
        Util.getSupportBundle(this, new onAppBundleCollectedListener() {
            @Override
            public void onAppBundleGenerated(final File zippedLogFile) {
                Intent mailIntent =
                        Util.getMailIntent(MDXProvider.getXMSupportEmailAddress(mActivity),
                                citrix.android.app.Activity.getString(WebViewActivity.this, R.string.messageContentPrefixForApplicationLogs)
                                + Util.getFeedbackInformationString(mActivity),
                                citrix.android.app.Activity.getString(WebViewActivity.this, R.string.report_issue_subject));

                // The zip sits in private storage, so it is shared as a FileProvider content URI
                // rather than a file path.
                Uri mUri = FileProvider.getUriForFile(mActivity, "com.pelvaro.browser.zipfileprovider", zippedLogFile);
                citrix.android.content.Intent.putExtra(mailIntent,
                        Intent.EXTRA_STREAM, mUri);

                // When the check passes, the intent is pinned to a fixed package and compose
                // activity instead of letting the system choose.
                if (Util.isSecureMailConfigured(mActivity)) {
                    citrix.android.content.Intent.setClassName(
                            mailIntent, "com.pelvaro.mail.droid",
                            "com.pelvaro.email.activity.MessageCompose");
                }

                if (Util.isIntentResolved(mailIntent, citrix.android.app.Activity.getPackageManager(WebViewActivity.this))) {
                    List<ResolveInfo> resolvedInfoActivities =
                            PackageManager.queryIntentActivities(citrix.android.app.Activity.getPackageManager(WebViewActivity.this), mailIntent,
                                    0);
                    // Read permission is granted to every package that can handle the intent,
                    // since any of them may end up receiving it.
                    for (ResolveInfo info : resolvedInfoActivities) {
                        citrix.android.app.Activity.grantUriPermission(WebViewActivity.this, info.activityInfo.packageName, mUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    Log.d(TAG,
                            "Report issue email intent resolved, calling startActivity()\t");
                    progressDialog.dismiss();
                    citrix.android.app.Activity.startActivity(WebViewActivity.this, mailIntent);
                } else {
                    progressDialog.dismiss();
                    Log.d(TAG, "Report issue email intent not resolved");
                }

                // delete the zip file after some time
                new Timer().schedule(new TimerTask() {
                                         @Override
                                         public void run() {
                                             Log.d(TAG, "zipped log file deleted = " + zippedLogFile.delete());
                                         }
                                     }, TIME_TO_DELAY_DELETE_LOGS
                );
            }
        });
    }

    @Override
    public void onRefresh() {
        if (canTriggerPullToRefresh()) {
            AnalyticsHelper.sendEvent("WebViewEvents",
                    "Pull To Refresh", null, -1, this);
            citrix.android.webkit.WebView.reload(m_webView);
        } else if (mPullToRefresh != null) {
            mPullToRefresh.setRefreshing(false);
        }
    }

    @Override
    public void handleDialogCancel(DialogInterface dialog) {
        if (mFilePathCallback != null) {
            Log.d(TAG, "Chooser dialog dismissed by user");
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        } else {
            Log.i(TAG, "Could not find a filePathCallback");
        }
    }

    /**
     * Asks the bookmark provider off the main thread whether a URL is bookmarked, then turns
     * sTextActionIcon into a filled or outline star with the matching click action.
     */
    private class BookmarkCheck extends AsyncTask<Void, Void, Boolean> {
        Context mContext;
        String mURL;

        public BookmarkCheck(Context context, String sURL) {
            mContext = context;
            mURL = sURL;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A cancelled task returns null, and onPostExecute skips all updates on null.
            if (isCancelled()) {
                return null;
            }
            return BookmarkProviderWrapper.isUrlBookMarked(citrix.android.content.Context.getContentResolver(mContext), mURL);
        }

        @Override
        protected void onPostExecute(final Boolean isBookMarked) {
            if (isBookMarked != null) {
                sTextActionIcon.setVisibility(View.VISIBLE);
                // The filled star shows only if the URL is bookmarked and the address field still
                // shows that same URL, compared case-insensitively; a page changed meanwhile gets
                // the outline star.
                sTextActionIcon.setImageResource(
                        (isBookMarked && getUrlText().equalsIgnoreCase(mURL))
                                ? R.drawable.ico_favorites_fill_svg
                                : R.drawable.ico_favorites_svg);

                // A bookmarked page gets no click action; otherwise a click opens the add-bookmark
                // dialog with the current title, favicon PNG bytes and address, and both callbacks
                // re-run the check with force so the star refreshes.
                sTextActionIcon.setOnClickListener(isBookMarked ?
                        null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = m_webView.getTitle();
                        byte[] imageinByte = getByteArray(m_webView.getFavicon());
                        AddBookmarkDialogFragment dialog = AddBookmarkDialogFragment
                                .newInstance(getUrlText(), title, imageinByte);
                        FragmentManager fm = getFragmentManager();
                        dialog.registerCallback(new AddBookmarkDialogFragment.
                                IBookMarkUpdateCallbacks() {
                            @Override
                            public void onItemUpdated() {
                                updateTextActionIcon(getUrlText(), true);
                            }

                            @Override
                            public void onItemAdded() {
                                updateTextActionIcon(getUrlText(), true);
                            }
                        });
                        dialog.show(fm.beginTransaction(), "addBookMarkDialog");
                    }
                });
            }
        }
    }

    /**
     * Receives policy change messages; the bundle carries policyName, oldValue and newValue. The
     * weak reference keeps a queued message from holding the activity alive.
     */
    static class PolicyChangeHandler extends Handler {
        WeakReference<WebViewActivity> mWebViewActivity;

        PolicyChangeHandler(WebViewActivity webViewActivity) {
            super();
            mWebViewActivity = new WeakReference<>(webViewActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            String policyName = data.getString("policyName");
            String oldValue = data.getString("oldValue");
            String newValue = data.getString("newValue");
            Log.d(TAG, "Policy changed " + policyName + " from " + oldValue + " to " + newValue);

            // Bookmark and URL restriction changes are applied through the application context, so
            // they take effect even after the activity is gone.
            if ("WorxWebPreloadBookmarks".equals(policyName)) {
                PolicyManager.updateBookmark(Application.getApplicationContext(getBrowserApplication()), newValue);
            } else if ("WorxWebURLRestrictions".equals(policyName)) {
                PolicyManager.updateURLRestriction(newValue, Application.getApplicationContext(getBrowserApplication()));
            } else if ("WorxWebEnableWebPasswordCaching".equals(policyName)) {
                // Password caching and UI customization change activity fields, so they are
                // applied only while the activity still exists, and the UI change also requires
                // that it is not finishing.
                WebViewActivity wv = mWebViewActivity.get();
                if (wv != null) {
                    synchronized (mWebViewActivity.get().m_lock) {
                        // Boolean.parseBoolean yields true only for "true" in any case; null or
                        // any other text disables caching.
                        wv.mPasswordCachingEnabled = Boolean.parseBoolean(newValue);
                        PolicyManager.updatePasswordCaching(Boolean.parseBoolean(newValue),
                                false, Application.getApplicationContext(getBrowserApplication()));
                    }
                }
            } else if ("WorxWebUICustomization".equals(policyName)) {
                WebViewActivity wv = mWebViewActivity.get();
                if (wv != null && !wv.isFinishing()) {
                    synchronized (mWebViewActivity.get().m_lock) {
                        wv.mUiCustomization = PolicyManager.getUICustomization(newValue);
                        wv.initializeUiCustomizations();
                    }
                }
            } else {
                // Unrecognised policy names fall through to the default Handler behaviour.
                super.handleMessage(msg);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        initializeUi();
        initaliseUnhandledList();
        removeLogFileIfExists(this);
        PolicyFetchTask policyFetchTask = new PolicyFetchTask(new WebViewActivityPolicyCallback(this));
        // setting the fetching policy flag
        mFetchingPolicies = true;
        if (isLaunch) {
            // tnps should be posted only for app launch
            TNPSHelper.postEvent(TNPSHelper.TNPSEvents.APP_LAUNCH, Util.isNetworkAvailable(this));
            AnalyticsHelper.sendEvent("WebViewEvents",
                    "AppLaunch", isLaunchedFromAppDrawer() ? "AppDrawer"
                            : "ExternalApp", -1, this);
            isLaunch = false;
        }
        policyFetchTask.execute(citrix.android.app.Activity.getApplicationContext(this));
    }

    /**
     * True only for an ACTION_MAIN intent that has CATEGORY_LAUNCHER; a null intent or null
     * category set gives false and the launch is reported as external.
     */
    public boolean isLaunchedFromAppDrawer() {
        if (getIntent() == null) {
            return false;
        }
        boolean isActionMain =
                android.content.Intent.ACTION_MAIN.equals(citrix.android.content.Intent.getAction(getIntent()));
        Set<String> categories = citrix.android.content.Intent.getCategories(getIntent());
        boolean hasLauncherCategory = categories != null
                && categories.contains(android.content.Intent.CATEGORY_LAUNCHER);
        return isActionMain && hasLauncherCategory;
    }

    @Override
    protected void ctx_onRestart() {
        super.ctx_onRestart();
        handleOrientationChanges(citrix.android.app.Activity.getResources(this).getConfiguration().orientation);
    }

    /**
     * Takes the fetched policy: falls back to the home page only when no address came from the
     * intent, applies the UI mode, then loads at once if visible or leaves the load to initialise
     * through mLoadIntentUrl.
     */
    void initializeUi(final IWorxWebPolicy worxPolicy) {
        if (TextUtils.isEmpty(m_address) && (mHomePageInfo != null)) {
            m_address = mHomePageInfo.getUrl();
        }
        mUiCustomization = worxPolicy.getUICustomization();
        mPreloadedBookmarks = worxPolicy.getPreloadedBookmarks();
        initializeUiCustomizations();
        sUrlText.requestFocus();
        if (!TextUtils.isEmpty(m_address)) {
            if (mVisible) {
                loadAddress(m_address, true);
            } else {
                mLoadIntentUrl = true;
            }
        }
    }

    /**
     * Reads the target address from the intent (APP_URL first, then a VIEW action's data URI,
     * which overrides it), applies any cookies for it, picks the layout and wires the views.
     */
    private void initializeUi() {
        Intent intent = getIntent();
        String action = citrix.android.content.Intent.getAction(intent);
        // Setting default value to ShowAll
        mUiCustomization = IWorxWebPolicy.UiCustomization.SHOW_ALL;
        setBrowserApplication((MobileBrowserApplication) citrix.android.app.Activity.getApplicationContext(this));
        initCookieManager();
        if (!TextUtils.isEmpty(citrix.android.content.Intent.getStringExtra(intent, APP_URL_INTENT_KEY))) {
            m_address = citrix.android.content.Intent.getStringExtra(intent, APP_URL_INTENT_KEY);
        }

        // Cookies are set before any load so the first request for this address already carries
        // them.
        if (android.content.Intent.ACTION_VIEW.equals(action)
                || CUSTOM_INTENT_ACTION_VIEW.equals(action)) {
            Uri uri = citrix.android.content.Intent.getData(intent);
            if (uri != null) {
                m_address = uri.toString();
                ArrayList<String> cookieList = citrix.android.content.Intent.getStringArrayListExtra(intent, COOKIE_HEADER_ARRAY_INTENT_KEY);
                if (cookieList != null) {
                    setCookie(cookieList, m_address);
                }
            }
        }
        mActivity = this;
        if (Util.isSamsungDexModeEnabled(this)) {
            setContentView(R.layout.webview_tablet);
        } else {
            setContentView(R.layout.webview);
        }

        // The WebView in the inflated layout becomes the first tab; newTab(true) registers it
        // without inflating a new one.
        m_webView = (WebView) findViewById(R.id.tablet_wi_app_store_webview);

        mActionMenu = findViewById(R.id.action_menu);
        if (mActionMenu != null) {
            mTabsMenuButton = (ImageButton) citrix.android.view.View.findViewById(mActionMenu, R.id.tabs_menu_btn);
            mBookmarkMenuButton = (ImageButton) citrix.android.view.View.findViewById(mActionMenu,
                    R.id.bookmark_menu_btn);
            mOverFlowMenuButton = (ImageButton) citrix.android.view.View.findViewById(mActionMenu,
                    R.id.overflow_menu_btn);

            mTabsMenuButton.setOnClickListener(this);
            mBookmarkMenuButton.setOnClickListener(this);
            mOverFlowMenuButton.setOnClickListener(this);
        }

        mPullToRefresh = (WebViewPullToRefreshLayout) findViewById(R.id.swipe_refresh);
        if (mPullToRefresh != null) {
            mPullToRefresh.setColorSchemeResources(R.color.app_theme_color);
            mPullToRefresh.setOnRefreshListener(this);
        }

        m_bTablet = Util.isTablet(citrix.android.app.Activity.getApplicationContext(this));
        mLinesPortrait = citrix.android.app.Activity.getResources(this).getInteger(R.integer.max_suggest_lines_portrait);
        mLinesLandscape = citrix.android.app.Activity.getResources(this).getInteger(R.integer.max_suggest_lines_landscape);
        if (mActionMenu != null) {
            // The bottom action menu stays hidden in landscape; handleOrientationChanges applies
            // the same rule later.
            if (citrix.android.app.Activity.getResources(this).getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mActionMenu.setVisibility(View.GONE);
            }
        }
        // Order matters: initUI assigns m_refreshButton and sUrlText, which newTab (through
        // updateRefreshButton) and initializeUiCustomizations dereference without null checks.
        initUI();
        m_ContextMenuHandler = new HandlerThread(WebViewActivity.this);
        m_ContextMenuHandler.start();
        newTab(true);
        progressHorizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
        progressHorizontal.setProgressDrawable(
                citrix.android.app.Activity.getResources(this).getDrawable(R.drawable.progress_background));
        setTabBarScrollWidth();
        initializeUiCustomizations();
    }

    /**
     * Maps mUiCustomization onto the controls: HIDE_ALL hides navigation buttons, address field,
     * action bar, tab strip and action menu; HIDE_ADDRESS hides only the field;
     * READ_ONLY_ADDRESS_BAR disables it. m_refreshButton must already exist.
     */
    void initializeUiCustomizations() {
        boolean shouldShowControls = mUiCustomization != IWorxWebPolicy.UiCustomization.HIDE_ALL;
        m_refreshButton.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
        if (m_back != null)
            m_back.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
        if (m_forward != null)
            m_forward.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
        boolean shouldShowUrlBar = mUiCustomization != IWorxWebPolicy.UiCustomization.HIDE_ALL
                && mUiCustomization != IWorxWebPolicy.UiCustomization.HIDE_ADDRESS;
        sUrlText.setVisibility((shouldShowUrlBar ? View.VISIBLE : View.GONE));
        sUrlText.setEnabled(mUiCustomization !=
                IWorxWebPolicy.UiCustomization.READ_ONLY_ADDRESS_BAR);
        View tabScrollContainer = findViewById(R.id.tab_container);
        if (IWorxWebPolicy.UiCustomization.HIDE_ALL == mUiCustomization) {
            getSupportActionBar().hide();
            if (tabScrollContainer != null) {
                tabScrollContainer.setVisibility(View.GONE);
            }
            if (mActionMenu != null) {
                mActionMenu.setVisibility(View.GONE);
            }
        } else {
            getSupportActionBar().show();
            if (tabScrollContainer != null) {
                tabScrollContainer.setVisibility(View.VISIBLE);
            }
            if (mActionMenu != null) {
                mActionMenu.setVisibility(View.VISIBLE);
            }
        }
        // Reports the active UI mode as analytics custom dimension 12.
        AnalyticsHelper.updateCustomDimension(this, 12,
                AnalyticsHelper.getUICustomization(mUiCustomization));
    }

    /**
     * Cookies are accepted globally; third-party cookies are enabled per WebView in setupWebView.
     */
    private void initCookieManager() {
        mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
    }

    /**
     * On tablets, sizes the tab scroller to screen width minus the plus icon width and twice the
     * button padding; for example 1280 - 48 - 2*16 = 1200 px. COMPLEX_UNIT_PX returns the value
     * unchanged, so the conversion only casts it.
     */
    private void setTabBarScrollWidth() {
        if (m_bTablet) {
            HorizontalScrollView horizontalScrollView =
                    (HorizontalScrollView) findViewById(R.id.tab_scroller);
            if (horizontalScrollView != null) {
                int imgWidth = citrix.android.app.Activity.getResources(this)
                        .getDrawable(R.drawable.ico_plus_white_svg)
                        .getIntrinsicWidth();
                float pad = citrix.android.app.Activity.getResources(this).getDimension(R.dimen.button_pad);
                int width = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_PX,
                                Util.getScreenWidth(this) - imgWidth - (pad * 2),
                                citrix.android.app.Activity.getResources(this).getDisplayMetrics());
                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
                horizontalScrollView.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void ctx_onPause() {
        Log.d(TAG, "onPause");
        final WebChromeClient wcc =
                ((BaseWebView) m_webView).getWebChromeClientInstance();
        if (wcc instanceof CtxWebChromeClient) {
            CtxWebChromeClient client = (CtxWebChromeClient) wcc;
            if (client.getcustomView() != null)
                client.hideCustomView();
        }
        TabsCache.instance().pauseWebView();
        mVisible = false;
        super.ctx_onPause();
        if (!mDisposable.isDisposed()) {
            // clear keeps the container usable for later cookie flushes
            mDisposable.clear();
        }
        // Paired with addTriggerObserver in initialise, so rating triggers are observed only while
        // in the foreground.
        RatingTriggerManager.getInstance().removeTriggerObserver();
    }

    @Override
    public void ctx_onResume() {
        super.ctx_onResume();
        if (BaiduStoreHelper.shouldShowLegalComplianceDialog(this) && !getInTestMode()) {
            BaiduStoreHelper
                    .showLegalComplianceDialog(this, getSupportFragmentManager(), () -> {
                        initialise();
                        return null;
                    });
        } else {
            initialise();
        }
    }

    /**
     * Resumes cached WebViews, refreshes the bookmark star, re-arms cleanup and watches rating
     * triggers, then checks whether policies need refetching and loads any deferred address.
     */
    private void initialise() {
        TabsCache.instance().resumeWebView();
        updateTextActionIcon(getUrlText(), true);
        m_bCleanupDone = false;
        RatingTriggerManager.getInstance().addTriggerObserver(this, Util.isNetworkAvailable(this));

        synchronized (m_lock) {
            // A refetch happens only for MDM accounts whose policy is marked dirty and when no
            // fetch is in flight; every other path just registers for MDX change messages, which
            // itself does nothing unless the account is MDX.
            if (!mFetchingPolicies && mAccountType == AccountInfo.ACCOUNT_TYPE.MDM
                    && PolicyManager.getInstance().isPolicyDirty()) {
                // setting the fetching policy flag
                mFetchingPolicies = true;
                PolicyFetchTask policyFetchTask = new PolicyFetchTask(new PolicyFetchTask
                        .IPolicyFetchCallback() {
                    @Override
                    public void onPolicyFetched(IWorxWebPolicy worxPolicy, HomePageInfo homePageInfo) {
                        // The callback clears the in-flight flag, records the account type, home
                        // page and password caching, and touches the UI only if the activity is
                        // not finishing.
                        mFetchingPolicies = false;
                        mAccountType = worxPolicy.getAccountType();
                        mHomePageInfo = homePageInfo;
                        mPasswordCachingEnabled = worxPolicy.getPasswordCachingEnable();
                        if (!isFinishing()) {
                            synchronized (m_lock) {
                                mUiCustomization = worxPolicy.getUICustomization();
                                initializeUiCustomizations();
                            }
                        }
                        registerForMDXPolicyChanges();
                        sendHomePageInfoAsCustomDimension(homePageInfo);
                    }
                });
                policyFetchTask.execute(citrix.android.app.Activity.getApplicationContext(this));
            } else {
                registerForMDXPolicyChanges();
            }
        }
        // Loads an address that arrived while the activity was not visible.
        if (mLoadIntentUrl) {
            loadAddress(m_address, true);
            mLoadIntentUrl = false;
        }
        mVisible = true;

        // If the focus was on the url text when the activity was paused,
        // open the keyboard again.
        if (sUrlText.hasFocus()) {
            m_InputMethodManager.showSoftInput(sUrlText, 0);
        } else if (TextUtils.isEmpty(sUrlText.getText().toString())) {
            sUrlText.requestFocus();
        }
        AnalyticsHelper.checkGAScreenEventsFlag(this);
    }

    /**
     * Creating the messenger only when none exists ensures a single handler is registered per
     * activity.
     */
    private void registerForMDXPolicyChanges() {
        if (mAccountType == AccountInfo.ACCOUNT_TYPE.MDX &&
                mMessenger == null) {

            mMessenger = new Messenger(new PolicyChangeHandler
                    ((WebViewActivity) mActivity));
            setPolicyChangeMessenger(mMessenger);
        }
    }

    /**
     * Registers the same messenger for the four policy names PolicyChangeHandler reacts to;
     * ctx_onDestroy and ctx_finish call it with null.
     */
    final void setPolicyChangeMessenger(Messenger messenger) {
        if (mAccountType == AccountInfo.ACCOUNT_TYPE.MDX) {
            MDXPolicies.setPolicyChangeMessenger(this.mActivity,
                    "WorxWebPreloadBookmarks",
                    messenger);
            MDXPolicies.setPolicyChangeMessenger(citrix.android.app.Activity.getApplicationContext(this.mActivity),
                    "WorxWebUICustomization",
                    messenger);
            MDXPolicies.setPolicyChangeMessenger(citrix.android.app.Activity.getApplicationContext(this.mActivity),
                    "WorxWebURLRestrictions",
                    messenger);
            MDXPolicies.setPolicyChangeMessenger(citrix.android.app.Activity.getApplicationContext(this.mActivity),
                    "WorxWebEnableWebPasswordCaching",
                    messenger);
        }
    }

    /**
     * Requests the storage permission with code 3 when missing without waiting for the answer,
     * picks the app's external files directory on Android R and above or the external storage root
     * below, then invokes dumpCoverageData(file, true, false) reflectively.
     */
    public void generateCodeCoverage() {
        try {
            if (citrix.android.app.Activity.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        3
                );
            }
            String directoryPath;
            if (Util.isAndroidROrAbove()) {
                directoryPath = citrix.android.app.Activity.getExternalFilesDir(this, null).getPath();
            } else {
                directoryPath = Environment.getExternalStorageDirectory().getPath();
            }
            File mCoverageFilePath = new File(directoryPath + File.separator + "coverage.ec");
            Class<?> emmaRTClass = Class.forName("com.vladium.emma.rt.RT");
            Method dumpCoverageMethod = emmaRTClass.getMethod("dumpCoverageData",
                    mCoverageFilePath.getClass(), boolean.class, boolean.class);
            dumpCoverageMethod.invoke(null, mCoverageFilePath, true, false);
            Log.d("LOG_TAG","Coverage file path=>"+ mCoverageFilePath.getAbsolutePath());
        } catch (Exception e) {
            // Reflection wraps the real error in InvocationTargetException, so its cause is logged
            // when present.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Log.d("Error",""+ cause.getMessage());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "OS is running on Low Memory close tabs");
    }

    @Override
    public void ctx_onDestroy() {
        Log.d(TAG, "onDestroy");
        m_ContextMenuHandler.quit();
        cleanup();

        // Clean Cookies
        if (!m_BrowserApplication.isCookieEnabled()) {
            Cleanup.clearCookies();
        }
        setPolicyChangeMessenger(null);
        super.ctx_onDestroy();
    }

    @Override
    public void ctx_finish() {
        Log.d(TAG, "finish");
        m_ContextMenuHandler.quit();

        cleanup();

        setPolicyChangeMessenger(null);
        super.ctx_finish();
    }

    /**
     * setupWebView configures the current WebView and drawActionBarTitle assigns sUrlText, which
     * every following step uses.
     */
    private void initUI() {
        setupWebView();
        drawActionBarTitle();
        m_FaviconSize = Bookmark.getFaviconSize(this);
        m_InputMethodManager =
                (InputMethodManager) citrix.android.app.Activity.getSystemService(this, Context.INPUT_METHOD_SERVICE);
        // Starts with the current orientation's line count; the larger of the two values is passed
        // as a second limit.
        m_adapter = new AutoSuggestAdapter(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, null, getShowLines(),
                Math.max(mLinesLandscape, mLinesPortrait));
        sUrlText.setAdapter(m_adapter);
        sUrlText.setDropDownWidth(Util.getScreenWidth(this));
        // Picking a suggestion stops the current load and loads it with addSiteToAdapter false,
        // since it is already in the list.
        sUrlText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                m_webView.stopLoading();
                if (parent != null) {
                    m_address = (String) parent.getItemAtPosition(position);
                    loadAddress(m_address, false);
                    AnalyticsHelper.sendEvent("URLCategory",
                            "AutoSuggestedURLUsed", null,
                            -1, view.getContext());
                }
            }
        });

        AutoCompleteTextViewUtils.setCustomCopyTextControls(sUrlText /* EditText on which the restrictions should be applied */,
                this /* Context, where the AutoCompleteTextView is present */);

        // While the field has focus the action icon becomes a clear button; on losing focus the
        // keyboard, icon and dropdown are hidden, and BookmarkCheck later turns the icon back into
        // a star.
        sUrlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    sTextActionIcon.setImageResource(R.drawable.ico_close_svg);
                    sTextActionIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sUrlText.setText("");
                        }
                    });
                    sTextActionIcon.setVisibility(View.VISIBLE);
                } else {
                    m_InputMethodManager.hideSoftInputFromWindow(sUrlText.getWindowToken(), 0);
                    sTextActionIcon.setVisibility(View.GONE);
                    sUrlText.dismissDropDown();
                }
            }
        });

        // Enter is consumed even when the trimmed text is empty, in which case nothing loads.
        sUrlText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key event on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    m_webView.stopLoading();
                    m_address = sUrlText.getText().toString().trim();
                    if (m_address.length() > 0) {
                        loadAddress(m_address, true);
                        AnalyticsHelper.sendEvent("WebViewEvents",
                                "GoOrEnterPressedFromAddressBar", null,
                                -1, citrix.android.app.Activity.getApplicationContext(WebViewActivity.this));
                        AnalyticsHelper
                                .sendUrlGaEvent(m_address, citrix.android.content.Context.getApplicationContext(v.getContext()));
                    }
                    return true;
                }
                return false;
            }
        });

        sUrlText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Empty implementation
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Empty implementation
            }

            // On a blocked page, clearing the field changes what isEmptyOrBlocked returns, so the
            // menu is rebuilt to re-evaluate canSetHomePage.
            @Override
            public void afterTextChanged(Editable s) {
                if (UrlRestriction.isBlockedPage(m_webView.getUrl()) &&
                        TextUtils.isEmpty(WebViewActivity.getUrlText())) {
                    invalidateOptionsMenu();
                }
            }
        });

        m_refreshButton = (ImageButton) findViewById(R.id.refresh);
        if (m_refreshButton != null) {
            // Replaces the layout id with REFRESH (0); from here on the button is reached only
            // through m_refreshButton, not findViewById(R.id.refresh).
            m_refreshButton.setId(REFRESH);
            m_refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing until the tab has a URL.
                    if (m_webView.getUrl() != null
                            && !m_webView.getUrl().isEmpty()) {
                        if (v.getId() == REFRESH) {
                            // Reload
                            citrix.android.webkit.WebView.reload(m_webView);
                            ((ImageButton) v).setImageResource(R.drawable.cancel);
                            v.setId(STOP);
                            AnalyticsHelper.sendEvent("WebViewEvents",
                                    "Refresh", null,
                                    -1, v.getContext());
                        } else {
                            // Stop
                            UserAlert.showToast(mActivity, R.string.stopping);
                            m_webView.stopLoading();
                            ((ImageButton) v).setImageResource(R.drawable.reload);
                            v.setEnabled(true);
                            v.setId(REFRESH);
                            AnalyticsHelper.sendEvent("WebViewEvents",
                                    "Cancel", null,
                                    -1, v.getContext());
                        }
                    }
                }
            });
        }

        // initialize forward and back buttons
        if (m_bTablet || mActionMenu != null) {
            m_back = (ImageButton) findViewById(R.id.back);
            m_forward = (ImageButton) findViewById(R.id.forward);
            m_back.setOnClickListener(this);
            m_forward.setOnClickListener(this);
        }
    }

    /**
     * Inflates the address bar layout and installs it as the action bar's custom view;
     * resetFindView swaps mUrlActionBarView back in after find-in-page.
     */
    public void drawActionBarTitle() {
        LayoutInflater inflater = getLayoutInflater();
        if (Util.isSamsungDexModeEnabled(this)) {
            mUrlActionBarView = inflater.inflate(R.layout.actionbar_tablet, null);
        } else {
            mUrlActionBarView = inflater.inflate(R.layout.actionbar, null);
        }
        sUrlText = (AutoCompleteTextView) citrix.android.view.View.findViewById(mUrlActionBarView, R.id.urlEditText);
        sTextActionIcon = (ImageButton) citrix.android.view.View.findViewById(mUrlActionBarView, R.id.urlActionHolder);

        // Top and bottom margins are set in code so that they scale with the display density.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 16.0f);
        // 5 dp in pixels, for example 10 px at density 2.0.
        final int paddingTopAndBottom = (int) (5 * citrix.android.app.Activity.getResources(this).getDisplayMetrics().density);
        layoutParams.topMargin = layoutParams.bottomMargin = paddingTopAndBottom;
        sUrlText.setLayoutParams(layoutParams);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(mUrlActionBarView,
                new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setBackgroundDrawable(new ColorDrawable(citrix.android.app.Activity.getResources(this).getColor(android.R.color.white)));
        WebViewCommon.setInsetsForParentToolBar(mUrlActionBarView);
    }

    private int getShowLines() {
        // 1 is Configuration.ORIENTATION_PORTRAIT; any other value, including undefined, uses the
        // landscape line count.
        return citrix.android.app.Activity.getResources(this).getConfiguration().orientation == 1 ? mLinesPortrait : mLinesLandscape;
    }

    private void setBrowserApplication(MobileBrowserApplication browserapplication) {
        m_BrowserApplication = browserapplication;
    }

    @SuppressLint("NewApi")
    public void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.tabs_menu_btn:
                AnalyticsHelper.sendEvent("WebViewEvents",
                        "TabsButtonPressed", null, -1, this);
                Intent intent = citrix.android.content.Intent.
                        createObject(citrix.android.app.Activity.getApplicationContext(this), TabsPhone.class);
                citrix.android.app.Activity.startActivityForResult(this, intent, TABACTIVITY_RESULTCODE);
                break;
            case R.id.bookmark_menu_btn:
                // create menu object only one time
                if (mMenuBookmarksContainer == null) {
                    mMenuBookmarksContainer = new PopupMenu(mActivity, v);
                    mMenuBookmarksContainer
                            .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    handleMenuItemClick(item.getItemId());
                                    return true;
                                }
                            });
                    // Only the bookmarks popup is forced to show item icons.
                    showMenuIcon(mMenuBookmarksContainer);
                }
                // Inflated menu items default to group 0, so removing group 0 drops the previous
                // inflation before re-inflating and pruning for the current page.
                mMenuBookmarksContainer.getMenu().removeGroup(0);
                mMenuBookmarksContainer.getMenuInflater()
                        .inflate(R.menu.bookmarks_container_menu, mMenuBookmarksContainer.getMenu());
                prepareBookmarkActionMenu(mMenuBookmarksContainer.getMenu());
                mMenuBookmarksContainer.show();
                break;
            case R.id.overflow_menu_btn:
                if (mMenuOverflow == null) {
                    mMenuOverflow = new PopupMenu(mActivity, v);
                    mMenuOverflow
                            .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    handleMenuItemClick(item.getItemId());
                                    return true;
                                }
                            });
                }
                mMenuOverflow.getMenu().removeGroup(0);
                mMenuOverflow.getMenuInflater().inflate(R.menu.overflow_menu_webviewactivity, mMenuOverflow.getMenu());
                prepareOverflowActionMenu(mMenuOverflow.getMenu());
                mMenuOverflow.show();
                break;
            case R.id.back:
                if (m_webView.canGoBack()) {
                    // Clears the lock icon before navigating, and forces a no-cache load if the
                    // history entry being entered is marked dirty.
                    setFaviconAndLock(null, false);
                    setNoLoadCacheIfRequired(false);
                    m_webView.goBack();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                }
                AnalyticsHelper.sendEvent("WebViewEvents",
                        "BackPressed", null, -1, this);
                break;
            case R.id.forward:
                if (m_webView.canGoForward()) {
                    setFaviconAndLock(null, false);
                    setNoLoadCacheIfRequired(true);
                    m_webView.goForward();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                }
                AnalyticsHelper.sendEvent("WebViewEvents",
                        "ForwardPressed", null, -1, this);
                break;
            case R.id.tablet_addtab:
                if (mFindDialogVisible) {
                    resetFindView();
                }
                // Stores the typed text on the outgoing tab so restoreUrl can show it when the
                // user returns.
                saveUrl();
                addTab("", true);
                break;
            default:
                Log.d(TAG, "Unknown button clicked");
                break;
        }
    }

    /**
     * Removes Bookmarks under HIDE_ALL when no bookmarks are preloaded, removes Launch Home Page
     * when no home page URL exists, and hides Offline Pages when the feature is off.
     */
    private void prepareBookmarkActionMenu(Menu menu) {
        if (menu != null) {
            if (menu.findItem(R.id.menuItemBookmarks) != null &&
                    mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL &&
                    TextUtils.isEmpty(mPreloadedBookmarks)) {
                menu.removeItem(R.id.menuItemBookmarks);
            }
            if (menu.findItem(R.id.menuItemLaunchHomePage) != null &&
                    (mHomePageInfo == null || TextUtils.isEmpty(mHomePageInfo.getUrl()))) {
                menu.removeItem(R.id.menuItemLaunchHomePage);
            }
            MenuItem item = menu.findItem(R.id.menuItemOfflinePages);
            if (item != null) {
                if (!(getBrowserApplication().isOfflinePageEnabled())) {
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * Set Homepage is removed under HIDE_ALL or when the policy sets the home page, and disabled
     * when canSetHomePage fails; Mark Offline is hidden when the feature is off and disabled when
     * the page cannot be saved.
     */
    private void prepareOverflowActionMenu(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menuItemSetHomepage);
            if (item != null) {
                if (mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                    menu.removeItem(R.id.menuItemSetHomepage);
                } else {
                    if (mHomePageInfo != null && mHomePageInfo.isSetByPolicy()) {
                        menu.removeItem(R.id.menuItemSetHomepage);
                    } else if (!canSetHomePage()) {
                        item.setEnabled(false);
                    }
                }
            }
            item = menu.findItem(R.id.menuItemMarkOfflinePage);
            if (item != null) {
                if (!(getBrowserApplication().isOfflinePageEnabled())) {
                    item.setVisible(false);
                }
            }
            item = menu.findItem(R.id.menuItemMarkOfflinePage);
            if (item != null) {
                if (!canSaveOfflinePage()) {
                    item.setEnabled(false);
                }
            }
            MenuItem findmenu = menu.findItem(R.id.menuItemFind);
            if (findmenu != null) {
                if (canFindOnPage()) {
                    findmenu.setEnabled(true);
                    findmenu.setVisible(true);
                } else {
                    findmenu.setEnabled(false);
                    findmenu.setVisible(false);
                }
            }
            // The toggle title names the mode the tab would switch to, based on whether the tab
            // currently uses the mobile user agent.
            MenuItem item1 = menu.findItem(R.id.menuItemDesktopSite);
            if (item1 != null) {
                if (TabsCache.instance().isMobileSiteLoadedInTab(m_webView)) {
                    item1.setTitle(R.string.view_desktop_site);
                } else {
                    item1.setTitle(R.string.view_mobile_site);
                }
            }
        }
    }

    /**
     * Reads PopupMenu's private mPopup field and calls setForceShowIcon(true) on it so icons
     * render; any reflection failure is logged and the menu shows without icons.
     */
    private void showMenuIcon(PopupMenu menuBuilder) {
        try {
            Field field = Class.forName(menuBuilder.getClass().getName()).getDeclaredField("mPopup");
            field.setAccessible(true);
            Object popup = field.get(menuBuilder);
            Class.forName(popup.getClass().getName()).getMethod("setForceShowIcon",
                    boolean.class).invoke(popup, true);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Saves the typed text on the tab only when the WebView has no URL or shows an archived page,
     * the cases where restoreUrl cannot rely on getUrl.
     */
    private void saveUrl() {
        if (TextUtils.isEmpty(m_webView.getUrl()) || ((BaseWebView) m_webView)
                .isLoadingArchivedPage()) {
            ((BaseWebView) m_webView).saveUrl(sUrlText.getText().toString());
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientationChanges(newConfig.orientation);
    }

    /**
     * ORIENTATION_LANDSCAPE is 2, so landscape gives 2 & 2 = 2 (landscape lines) and portrait
     * gives 1 & 2 = 0 (portrait lines). The action menu hides in landscape or under HIDE_ALL.
     */
    private void handleOrientationChanges(int orientation) {
        m_adapter.setMaxLine((orientation & Configuration.ORIENTATION_LANDSCAPE) != 0 ? mLinesLandscape : mLinesPortrait);
        sUrlText.setDropDownWidth(Util.getScreenWidth(this));
        setTabBarScrollWidth();
        if (null != mActionMenu) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE || IWorxWebPolicy.UiCustomization.HIDE_ALL == mUiCustomization) {
                mActionMenu.setVisibility(View.GONE);
            } else {
                mActionMenu.setVisibility(View.VISIBLE);
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean ctx_onCreateOptionsMenu(Menu menu) {
        if (IWorxWebPolicy.UiCustomization.HIDE_ALL != mUiCustomization) {
            final MenuInflater inflater = getMenuInflater();
            if (Util.isSamsungDexModeEnabled(this)) {
                inflater.inflate(R.menu.webviewactivitymenu_tablet, menu);
            } else {
                inflater.inflate(R.menu.webviewactivitymenu, menu);
            }
            inflater.inflate(R.menu.bookmarks_container_menu, menu.findItem(R.id
                    .menuItemBookmarksContainer).getSubMenu());
            inflater.inflate(R.menu.overflow_menu_webviewactivity, menu.findItem(R.id
                    .menuItemActionsContainer).getSubMenu());
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menuItemForward);
        if (item != null) {
            if (!(m_webView.canGoForward())) {
                item.setEnabled(false);
                item.setIcon(R.drawable.ico_arrow_right_disabled_svg);
            } else {
                item.setEnabled(true);
                item.setIcon(R.drawable.forward);
            }
        }
        item = menu.findItem(R.id.menuItemBack);

        if (item != null) {
            if (mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                menu.removeItem(R.id.menuItemBack);
            } else {
                if (!(m_webView.canGoBack())) {
                    item.setEnabled(false);
                    item.setIcon(R.drawable.ico_arrow_left_disabled_svg);
                } else {
                    item.setEnabled(true);
                    item.setIcon(R.drawable.ico_arrow_left_svg);
                }
            }
        }
        MenuItem overflowMenu = menu.findItem(R.id.menuItemActionsContainer);
        Menu subMenu = null;
        if (overflowMenu != null) {
            subMenu = overflowMenu.getSubMenu();
        }
        if (subMenu != null) {
            if (subMenu.findItem(R.id.menuItemBookmarks) != null &&
                    mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL
                    && TextUtils.isEmpty(mPreloadedBookmarks)) {
                subMenu.removeItem(R.id.menuItemBookmarks);
            }
            item = subMenu.findItem(R.id.menuItemSetHomepage);
            if (item != null) {
                if (mUiCustomization == IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                    subMenu.removeItem(R.id.menuItemSetHomepage);
                } else {
                    if (mHomePageInfo != null && mHomePageInfo.isSetByPolicy()) {
                        subMenu.removeItem(R.id.menuItemSetHomepage);
                    } else if (!canSetHomePage()) {
                        item.setEnabled(false);
                    }
                }
            }
            item = subMenu.findItem(R.id.menuItemMarkOfflinePage);
            if (item != null) {
                if (!(getBrowserApplication().isOfflinePageEnabled())) {
                    item.setVisible(false);
                }
            }
            item = subMenu.findItem(R.id.menuItemMarkOfflinePage);
            if (item != null) {
                if (!canSaveOfflinePage()) {
                    item.setEnabled(false);
                }
            }
        }
        overflowMenu = menu.findItem(R.id.menuItemBookmarksContainer);
        Menu bookmarkContainer = null;
        if (overflowMenu != null) {
            bookmarkContainer = overflowMenu.getSubMenu();
        }
        if (bookmarkContainer != null) {
            if (bookmarkContainer.findItem(R.id.menuItemLaunchHomePage) != null &&
                    (mHomePageInfo == null || TextUtils.isEmpty(mHomePageInfo.getUrl()))) {
                bookmarkContainer.removeItem(R.id.menuItemLaunchHomePage);
            }
            item = menu.findItem(R.id.menuItemOfflinePages);
            if (item != null) {
                if (!(getBrowserApplication().isOfflinePageEnabled())) {
                    item.setVisible(false);
                }
            }
        }
        MenuItem findmenu = menu.findItem(R.id.menuItemFind);
        if (findmenu != null) {
            if (canFindOnPage()) {
                findmenu.setEnabled(true);
                findmenu.setVisible(true);
            } else {
                findmenu.setEnabled(false);
                findmenu.setVisible(false);
            }
        }
        item = menu.findItem(R.id.menuItemDesktopSite);
        if (item != null) {
            if (TabsCache.instance().isMobileSiteLoadedInTab(m_webView)) {
                item.setTitle(R.string.view_desktop_site);
            } else {
                item.setTitle(R.string.view_mobile_site);
            }
        }
        // Group 0 is hidden while the bottom action menu is visible, which already offers these
        // actions.
        if (mActionMenu != null && mActionMenu.getVisibility() == View.VISIBLE) {
            menu.setGroupVisible(0, false);
        } else {
            menu.setGroupVisible(0, true);
        }
        // Keeps the on-screen back and forward buttons in step each time the menu is prepared.
        updateNavigationButtonsTab(m_webView);
        return true;
    }

    /**
     * False for an empty URL, about:blank, an archived page, or a blocked page whose address text
     * is also empty or blocked; a blocked page with a typed allowed address still qualifies, and
     * getAddressForSaving then returns that text.
     */
    private boolean canSetHomePage() {
        String url = m_webView.getUrl();
        String addressString = getUrlText();
        return !(TextUtils.isEmpty(url) || "about:blank".equalsIgnoreCase(url)
                || ((BaseWebView) m_webView).isLoadingArchivedPage() ||
                (UrlRestriction.isBlockedPage(url) && isEmptyOrBlocked(addressString)));
    }

    private boolean canSaveOfflinePage() {
        String url = m_webView.getUrl();
        return !(TextUtils.isEmpty(url) || "about:blank".equalsIgnoreCase(url)
                || ((BaseWebView) m_webView).isLoadingArchivedPage() || UrlRestriction.isBlockedPage(url));
    }

    /**
     * With && binding tighter than ||, this is true when the find bar is not shown and the tab
     * shows either an archived page or a URL that is neither empty nor about:blank.
     */
    private boolean canFindOnPage() {
        return !((mFindDialogVisible) || !(((BaseWebView) m_webView).isLoadingArchivedPage() || !(TextUtils.isEmpty(m_webView.getUrl())) && !("about:blank".equalsIgnoreCase(m_webView.getUrl()))));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return handleMenuItemClick(item.getItemId());
    }

    /**
     * Shared by the options menu and both popups; returns false for unknown ids so the caller's
     * default handling continues.
     */
    private boolean handleMenuItemClick(int itemId) {
        boolean handled = true;
        switch (itemId) {
            case R.id.menuItemBookmarks:
                Intent intent = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), Bookmark.class);
                citrix.android.content.Intent.putExtra(intent, "title", m_webView.getTitle());
                citrix.android.content.Intent.putExtra(intent, "webview_url", m_webView.getUrl());
                // we dont want to save empty favicons
                citrix.android.content.Intent.putExtra(intent, "favicon", getByteArray(m_webView.getFavicon()));
                citrix.android.app.Activity.startActivity(this, intent);
                break;
            case R.id.menuItemTab:
                citrix.android.app.Activity.startActivityForResult(this,
                        citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), TabsPhone.class),
                        TABACTIVITY_RESULTCODE);
                break;
            case R.id.menuItemSettings:
                intent = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), PreferencesActivity.class);
                // PreferencesActivity receives the section through the intent's data URI.
                citrix.android.content.Intent.setData(intent, Uri.parse("preferences://advanced1"));
                citrix.android.app.Activity.startActivity(this, intent);
                break;
            case R.id.menuItemForward:
                if (m_webView.canGoForward()) {
                    setNoLoadCacheIfRequired(true);
                    m_webView.goForward();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                }
                break;
            case R.id.menuItemBack:
                if (m_webView.canGoBack()) {
                    setNoLoadCacheIfRequired(false);
                    m_webView.goBack();
                    if (mFindDialogVisible) {
                        resetFindView();
                    }
                }
                break;
            case R.id.menuItemDesktopSite:
                toggleSiteView();
                break;
            case R.id.menuItemExit:
                AnalyticsHelper.sendEvent("WebViewEvents",
                        "Exit", "Menu", -1, this);
                finish();
                break;
            case R.id.menuItemFind:
                // Setting the flag before invalidating makes canFindOnPage false, so Find
                // disappears while the bar is open.
                mFindDialogVisible = true;
                showFindDialog();
                invalidateOptionsMenu();
                break;
            case R.id.menuItemDownloads:
                intent = citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), DownloadList.class);
                // The counter is incremented before launching downloads, and the
                // REQUEST_CODE_MENU_ITEM_DOWNLOADS result marks the return from that screen.
                ActivityStateManager.getInstance(this, 0).increment();
                citrix.android.app.Activity.startActivityForResult(this, intent, REQUEST_CODE_MENU_ITEM_DOWNLOADS);
                break;
            case R.id.menuItemMarkOfflinePage:
                if (canSaveOfflinePage()) {
                    AddArchiveDialogFragment dialog =
                            AddArchiveDialogFragment.newInstance(m_webView.getUrl(),
                                    m_webView.getTitle());
                    dialog.show(getFragmentManager(), "add_archive");
                    dialog.setCallback(new AddArchiveDialogFragment.
                            IAddArchiveDialogFragmentCallbacks() {
                        @Override
                        public void onSaveClicked(final String label) {
                            // The callback receives the saved file path or an empty value; if the
                            // tab's URL is empty afterwards, the file is deleted and a failure
                            // toast shown, otherwise ArchiveDBUpdater records label, URL, favicon
                            // and path.
                            saveWebArchive(new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(final String path) {
                                    String pageUrl = m_webView.getUrl();
                                    if (TextUtils.isEmpty(path) || TextUtils.isEmpty(pageUrl)) {
                                        if (!TextUtils.isEmpty(path)) {
                                            Log.e(TAG,
                                                    "URL is empty. Deleting the already saved file");
                                            File fileToDelete = new File(path);
                                            if (fileToDelete.exists()) {
                                                final boolean succeeded = fileToDelete.delete();
                                                if (!succeeded) {
                                                    Log.e(TAG, "Failed to delete file : " + path);
                                                }
                                            }
                                        } else {
                                            Log.e(TAG,
                                                    "Failed to save archive "
                                                            + "onReceiveValue returns empty value");
                                        }
                                        UserAlert.showToast(citrix.android.app.Activity
                                                        .getApplicationContext(WebViewActivity.this),
                                                R.string.set_web_archive_failed);
                                    } else {
                                        new ArchiveDBUpdater(citrix.android.app.Activity
                                                .getApplicationContext(WebViewActivity.this), label,
                                                pageUrl, getByteArray(m_webView.getFavicon()), path)
                                                .execute();
                                    }
                                }
                            });
                        }
                    });
                }
                break;
            case R.id.menuItemOfflinePages:
                citrix.android.app.Activity.startActivity(this, citrix.android.content.Intent.createObject(citrix.android.app.Activity.getApplicationContext(this), WebArchivesActivity.class));
                break;
            case R.id.menuItemLaunchHomePage:
                if (mHomePageInfo != null && !(TextUtils.isEmpty(mHomePageInfo.getUrl()))) {
                    loadAddress(mHomePageInfo.getUrl(), false);
                }
                AnalyticsHelper.sendEvent("HomePageEvents",
                        "HomeButtonTapped",
                        null, -1, this);
                break;
            case R.id.menuItemSetHomepage:
                if (canSetHomePage()) {
                    // The home page is saved with getAddressForSaving, so a blocked page stores
                    // the typed address; the callback refreshes mHomePageInfo and the menu.
                    final HomePageUpdater.IHomePageUpdaterCallback callback =
                            new HomePageUpdater.IHomePageUpdaterCallback() {
                                @Override
                                public void onHomePageUpdated(HomePageInfo homePageInfo) {
                                    mHomePageInfo = homePageInfo;
                                    invalidateOptionsMenu();
                                }
                            };
                    new HomePageUpdater(citrix.android.app.Activity.getApplicationContext(this), callback,
                            m_webView.getTitle(), getAddressForSaving(),
                            getByteArray(m_webView.getFavicon()), false).execute();
                    AnalyticsHelper.sendUrlGaEvent(m_webView.getUrl(), citrix.android.app.Activity.getApplicationContext(this));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showFindDialog() {
        if (mFindActionBarView == null) {
            LayoutInflater inflator = getLayoutInflater();

            mFindActionBarView = inflator.inflate(R.layout.find_dialog, null);
            mFindEditText = (EditText) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findEditText);
            mFindUp = (ImageButton) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findUp);
            mFindDown = (ImageButton) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findDown);
            mFindCancel = (ImageButton) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findCancel);
            mFindCount = (TextView) citrix.android.view.View.findViewById(mFindActionBarView, R.id.findCount);
            mClearFindText = (ImageView) citrix.android.view.View.findViewById(mFindActionBarView, R.id.clear_findtext_button);

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 16.0f);
            final int paddingTopAndBottom = (int) (5 * citrix.android.app.Activity.getResources(this).getDisplayMetrics().density);
            layoutParams.topMargin = layoutParams.bottomMargin = paddingTopAndBottom;
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setCustomView(mFindActionBarView,
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            mFindEditText.addTextChangedListener(new TextWatcher() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        mClearFindText.setVisibility(View.VISIBLE);
                    } else {
                        mClearFindText.setVisibility(View.GONE);
                    }
                    // Any edit clears earlier highlights, count and navigation until Enter runs a
                    // new search.
                    clearFindResult();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mFindEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (mFindEditText.getText().length() > 0) {
                        if (hasFocus) {
                            mClearFindText.setVisibility(View.VISIBLE);
                            mFindCount.setVisibility(View.GONE);
                        } else {
                            mFindCount.setVisibility(View.VISIBLE);
                            mClearFindText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            mFindEditText.setOnKeyListener((v, keyCode, event) -> {
                // If the event is a key event on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Starts an asynchronous search; counts and the active match arrive in the
                    // FindListener below.
                    m_webView.findAllAsync(mFindEditText.getText().toString());
                    mClearFindText.setVisibility(View.GONE);
                    mFindEditText.clearFocus();
                    m_InputMethodManager
                            .hideSoftInputFromWindow(mFindEditText.getWindowToken(), 0);
                    return true;
                }
                return false;
            });

            mClearFindText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFindEditText.setText("");
                }
            });

            mFindCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    resetFindView();
                }
            });

            // Navigation stays disabled until a search reports at least one match.
            mFindDown.setEnabled(false);
            mFindDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // findNext(true) moves forward, findNext(false) backward.
                    m_webView.findNext(true);
                }
            });

            mFindUp.setEnabled(false);
            mFindUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    m_webView.findNext(false);
                }
            });
        } else {
            getSupportActionBar().setCustomView(mFindActionBarView,
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        }
        m_webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
                                             boolean isDoneCounting) {
                // activeMatchOrdinal is 0-based, so 3 matches with the first active show "1/3";
                // zero matches show "0/0" with navigation disabled, and -1 while counting hides
                // the count.
                if (isDoneCounting) {
                    mFindCount.setVisibility(View.VISIBLE);
                    if (numberOfMatches > 0) {
                        updateFindView(numberOfMatches, activeMatchOrdinal + 1, true);
                    } else {
                        updateFindView(0, 0, false);
                    }
                } else {
                    // Ordinal indexes should be ignored while counting is in progress
                    updateFindView(-1, -1, false);
                }
            }
        });
        mFindEditText.requestFocus();
        m_InputMethodManager.showSoftInput(mFindEditText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * A negative match count hides the counter; otherwise it shows "active/total".
     */
    private void updateFindView(int matches, int activeIndex, boolean found) {
        mFindDown.setEnabled(found);
        mFindUp.setEnabled(found);
        if (matches > -1) {
            mFindCount.setVisibility(View.VISIBLE);
            mFindCount.setText(String.format(Locale.getDefault(), "%d/%d", activeIndex, matches));
        } else {
            mFindCount.setVisibility(View.GONE);
        }
    }

    private void clearFindResult() {
        mFindCount.setVisibility(View.GONE);
        m_webView.clearMatches();
        mFindDown.setEnabled(false);
        mFindUp.setEnabled(false);
        mFindCount.setText("");
    }

    /**
     * Calls WebView's hidden findIndex reflectively and converts it to 1-based; returns -1 when
     * the method cannot be found, invoked or accessed.
     */
    public int getActiveIndex() {
        try {
            if (mFindIndexMethod == null) {
                mFindIndexMethod = WebView.class.getDeclaredMethod("findIndex");
            }
            mFindIndexMethod.setAccessible(true);
            return (Integer) mFindIndexMethod.invoke(m_webView) + 1;
        } catch (NoSuchMethodException e) {
            Log.d(TAG, e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            Log.d(TAG, e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * Restores the address bar view and clears find state; mFindEditText and mFindCount must
     * exist, so it is valid only after showFindDialog has run.
     */
    public void resetFindView() {
        getSupportActionBar().setCustomView(mUrlActionBarView,
                new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        m_webView.clearMatches();
        mFindDialogVisible = false;
        invalidateOptionsMenu();
        mFindEditText.setText("");
        mFindCount.setVisibility(View.GONE);
        mFindCount.setText("");
    }

    @SuppressLint("NewApi")
    public void saveWebArchive(final ValueCallback<String> onReceiveValue) {
        File externalPath = citrix.android.app.Activity.getDir(this, "offline", MODE_PRIVATE);
        String offlineFileName = getOfflineSavedFileLocation(externalPath);
        m_webView.saveWebArchive(offlineFileName, false, onReceiveValue);
    }

    /**
     * Returns null for a null bitmap so callers store no empty favicon; PNG is lossless, so the
     * quality argument has no effect.
     */
    private byte[] getByteArray(Bitmap bitmap) {
        byte[] bytearray = null;
        if (bitmap != null) {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, blob);
            bytearray = blob.toByteArray();
        }
        return bytearray;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (item != null && item.getIntent() != null) {
            Bundle bundle = citrix.android.content.Intent.getExtras(item.getIntent());
            Handler handler = m_ContextMenuHandler.getHandler();
            if (bundle != null) {
                switch (item.getItemId()) {
                    case 1: // open link or image
                        if (bundle.getBoolean("AnchorType", Boolean.FALSE) && mContextView != null) {
                            HashMap<String, WebView> hrefMap = new HashMap<>();
                            hrefMap.put("webview", mContextView);
                            Message msg =
                                    handler.obtainMessage(FOCUS_NODE_HREF, 1, 0, hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        } else {
                            loadAddress(bundle.getString("EXTRA_ID_URL"), true);
                        }
                        handled = true;
                        break;

                    case 3: // open link in new tab
                        if (bundle.getBoolean("AnchorType", Boolean.FALSE) && mContextView != null) {
                            HashMap<String, WebView> hrefMap = new HashMap<>();
                            hrefMap.put("webview", mContextView);
                            Message msg =
                                    handler.obtainMessage(FOCUS_NODE_HREF, 3, 0,
                                            hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        } else {
                            addTab(bundle.getString("EXTRA_ID_URL"), true);
                        }
                        handled = true;
                        break;

                    case 5: // copy url
                        if (bundle.getBoolean("AnchorType", Boolean.FALSE) && mContextView != null) {
                            HashMap<String, WebView> hrefMap = new HashMap<>();
                            hrefMap.put("webview", mContextView);
                            Message msg =
                                    handler.obtainMessage(FOCUS_NODE_HREF, 5, 0,
                                            hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        } else {
                            Util.setPrimaryClip("url", bundle.getString("EXTRA_ID_URL"), this);
                        }
                        handled = true;
                        break;

                    case 6: // send email
                        if (bundle.getBoolean("AnchorType", Boolean.FALSE) && mContextView != null) {
                            HashMap<String, WebView> hrefMap = new HashMap<>();
                            hrefMap.put("webview", mContextView);
                            Message msg =
                                    handler.obtainMessage(FOCUS_NODE_HREF, 6, 0, hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        }
                        handled = true;
                        break;

                    case 7: // share url
                        if (bundle.getBoolean("AnchorType", Boolean.FALSE) && mContextView != null) {
                            HashMap<String, WebView> hrefMap = new HashMap<>();
                            hrefMap.put("webview", mContextView);
                            Message msg =
                                    handler.obtainMessage(FOCUS_NODE_HREF, 7, 0, hrefMap);
                            mContextView.requestFocusNodeHref(msg);
                        } else {
                            final String title = "";
                            Util.sharePage(this, title, bundle.getString("EXTRA_ID_URL"));
                        }
                        handled = true;
                        break;
                    default:
                        // Unknown ids go to the superclass but are still reported as handled.
                        super.onContextItemSelected(item);
                        handled = true;
                        break;
                }
            }
        }
        return handled;
    }

    /**
     * An empty or null URL becomes "" so addTab opens a blank tab; newTab replaces m_webView, so
     * setupWebView must follow to configure the new view.
     */
    public void createNewTab(String url) {
        if (TextUtils.isEmpty(url)) {
            m_address = "";
        } else {
            m_address = url;
        }
        sUrlText.setText(m_address);
        newTab(false);
        setupWebView();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void ctx_onActivityResult(int requestCode, int resultCode, Intent data) {
        super.ctx_onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TABACTIVITY_RESULTCODE:
                // A cancelled tab list with no tabs left ends the activity; otherwise the current
                // tab is restored, falling back to the last index when the current one was closed.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (TabsCache.instance().getTabCount() == 0) {
                        finish();
                        AnalyticsHelper.sendEvent("WebViewEvents",
                                "Exit",
                                "CloseAllTabs",
                                -1, this);
                    } else {
                        if (TabsCache.instance().getCachedWebView(m_CurrentTabIndex) == null) {
                            m_CurrentTabIndex = TabsCache.instance().getLastIndex();
                        }
                        restoreTab(m_CurrentTabIndex, true, -1);
                    }
                    invalidateOptionsMenu();
                    updateProgress();
                } else if (resultCode == Activity.RESULT_OK) {
                    if (citrix.android.content.Intent.getBooleanExtra(data, WebViewActivity.NEW_TAB, Boolean.FALSE)) {
                        saveUrl();
                        if (mFindDialogVisible) {
                            resetFindView();
                        }
                        addTab(citrix.android.content.Intent.getStringExtra(data, NEW_TAB_URL), true);
                    } else if (citrix.android.content.Intent
                            .getBooleanExtra(data, WebViewActivity.RESTORE_TAB, Boolean.FALSE)) {
                        int tabIndex = citrix.android.content.Intent.getIntExtra(data, TAB_INDEX, -1);
                        if (tabIndex != -1) {
                            updateTabBackground(m_CurrentTabIndex, false);
                            m_CurrentTabIndex = tabIndex;
                            restoreTab(m_CurrentTabIndex, true, -1);
                            updateTabBackground(m_CurrentTabIndex, true);
                            updateProgress();
                        }
                    }
                }
                break;
            case FILECHOOSER_RESULTCODE:
                Uri result = null;
                if (resultCode == Activity.RESULT_OK) {
                    // Prefers the returned data URI and falls back to the camera file URI; a
                    // non-OK result delivers null, which WebView treats as cancelled.
                    result = (data != null) ? citrix.android.content.Intent.getData(data) : null;
                    if (result == null) {
                        result = mCapturedImageURI;
                    }
                }
                if (mFilePathCallback != null) {
                    Uri[] results = (result != null) ? new Uri[]{result} : null;
                    mFilePathCallback.onReceiveValue(results);
                    mFilePathCallback = null;
                }
                break;
            case REQUEST_CODE_MENU_ITEM_DOWNLOADS:
                ActivityStateManager.getInstance(this, 0).setComingFromDownloadsPage();
                break;
        }
    }

    /**
     * Installs the context menu listener, the page client and settings, the chrome client and
     * third-party cookie acceptance on the current m_webView.
     */
    private void setupWebView() {
        m_webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // No context menu under HIDE_ALL, for non-WebView sources, or for hit types in
                // mUnhandledResultList.
                if (IWorxWebPolicy.UiCustomization.HIDE_ALL == mUiCustomization) {
                    return;
                }
                if (!(v instanceof WebView)) {
                    return;
                }
                WebView view = (WebView) v;
                final WebView.HitTestResult result = view.getHitTestResult();
                mContextView = view;
                if (result != null && !mUnhandledResultList.contains(result.getType())) {
                    // Tablets get a native context menu titled with the hit's extra; phones get a
                    // bottom sheet whose empty menu is filled in onPrepareActionSheetView and
                    // whose clicks go to onContextItemSelected.
                    if (Util.isTablet(citrix.android.app.Activity.getApplicationContext(WebViewActivity.this))) {
                        prepareMenu(result, menu);
                        menu.setHeaderTitle(result.getExtra());
                    } else {
                        ActionSheet.IActionSheetCallback actionSheetListener = new ActionSheet.IActionSheetCallback() {
                            @Override
                            public void onPrepareActionSheetView(Menu menu) {
                                menu.clear();
                                prepareMenu(result, menu);
                            }

                            @Override
                            public void onActionSheetOptionClick(MenuItem option) {
                                WebViewActivity.this.onContextItemSelected(option);
                            }

                            @Override
                            public void onDismiss() {
                                // nothing to handle
                            }
                        };
                        BottomSheet actionSheet = new BottomSheet(mActivity, result.getExtra(), R.menu.empty_menu,
                                actionSheetListener);
                        actionSheet.show();
                    }
                }
            }
        });
        setupWebView(new WiWebViewClient(this), true, true);
        WebView view = m_webView;
        view.setWebChromeClient(new CtxWebChromeClient(this, view));
        mCookieManager.setAcceptThirdPartyCookies(m_webView, true);
    }

    /**
     * Adds items whose ids onContextItemSelected understands: anchors get open, new tab, copy and
     * share sharing one intent marked AnchorType true; images get view, copy and share marked
     * false; emails get send plus copy and share.
     */
    private void prepareMenu(WebView.HitTestResult result, Menu menu) {
        Intent intent;
        Bundle bundle;
        switch (result.getType()) {
            case WebView.HitTestResult.ANCHOR_TYPE:
            case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                intent = citrix.android.content.Intent.createObject();
                bundle = new Bundle();
                bundle.putString("EXTRA_ID_URL", result.getExtra());
                bundle.putBoolean("AnchorType", Boolean.TRUE);
                citrix.android.content.Intent.putExtras(intent, bundle);
                menu.add(0, 1, 0, R.string.Main_MenuOpen).setIntent(intent);
                menu.add(0, 3, 0, R.string.Main_MenuOpenNewTab)
                        .setIntent(intent);
                menu.add(0, 5, 0, R.string.Main_MenuCopyLinkUrl)
                        .setIntent(intent);
                menu.add(0, 7, 0, R.string.Main_MenuShareLinkUrl)
                        .setIntent(intent);
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
                intent = citrix.android.content.Intent.createObject();
                bundle = new Bundle();
                bundle.putString("EXTRA_ID_URL", result.getExtra());
                bundle.putBoolean("AnchorType", Boolean.FALSE);
                citrix.android.content.Intent.putExtras(intent, bundle);
                menu.add(0, 1, 0, R.string.Main_MenuViewImage).setIntent(intent);
                menu.add(0, 5, 0, R.string.Main_MenuCopyImageUrl)
                        .setIntent(intent);
                menu.add(0, 7, 0, R.string.Main_MenuShareImageUrl)
                        .setIntent(intent);
                break;
            case WebView.HitTestResult.EMAIL_TYPE:
                // The send item carries AnchorType true and no URL extra; the copy and share items
                // carry the address without AnchorType, so getBoolean falls back to false and they
                // use it directly.
                intent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW,
                        Uri.parse("mailto:" + result.getExtra()));
                bundle = new Bundle();
                bundle.putBoolean("AnchorType", Boolean.TRUE);
                citrix.android.content.Intent.putExtras(intent, bundle);
                menu.add(0, 6, 0, R.string.Main_MenuSendEmail)
                        .setIntent(intent);
                intent = citrix.android.content.Intent.createObject();
                bundle = new Bundle();
                bundle.putString("EXTRA_ID_URL", result.getExtra());
                citrix.android.content.Intent.putExtras(intent, bundle);
                menu.add(0, 5, 0, R.string.Main_MenuCopyEmailUrl)
                        .setIntent(intent);
                menu.add(0, 7, 0, R.string.Main_MenuShareEmailUrl)
                        .setIntent(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Called after a tab switch; phones scale the favicon with getDrawableFavicon, tablets pass
     * null, and both refresh the lock with updateForLock true.
     */
    protected void updateFaviconAndLock(WebView tabview) {
        if (m_bTablet) {
            setFaviconAndLock(null, true);
        } else {
            Drawable branding = getDrawableFavicon(tabview.getFavicon());
            setFaviconAndLock(branding, true);
        }
    }

    /**
     * Opens a blank tab without showing the keyboard; with proxy auth enabled and a non-empty
     * address, that address is loaded directly, otherwise the new WebView is handed back through
     * the transport. If addTab fails, resultMsg is never sent.
     */
    void createWindow(Message resultMsg, String onMetaViewport) {
        boolean addSuccess = addTab("", false);
        if (addSuccess) {
            if (!TextUtils.isEmpty(onMetaViewport) && FeatureFlags.isWebViewProxyAuthEnabled()) {
                loadAddress(onMetaViewport, true);
            } else {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(m_webView);
                resultMsg.sendToTarget();
            }
        }
    }

    /**
     * Draws the bitmap scaled into an m_FaviconSize square ARGB_4444 bitmap; a 64x64 favicon with
     * size 32 becomes 32x32. A null bitmap yields null.
     */
    Drawable getDrawableFavicon(Bitmap bitmap) {
        Drawable branding = null;
        if (bitmap != null) {
            BitmapDrawable favIconBitmap = new BitmapDrawable(citrix.android.app.Activity.getResources(this), bitmap);

            Bitmap resizedFavIconBitmap =
                    Bitmap.createBitmap(m_FaviconSize, m_FaviconSize, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(resizedFavIconBitmap);

            favIconBitmap.setBounds(0, 0, m_FaviconSize, m_FaviconSize);
            favIconBitmap.draw(canvas);
            branding = new BitmapDrawable(citrix.android.app.Activity.getResources(this), resizedFavIconBitmap);
        }
        return branding;
    }

    /**
     * Only the lock drawable is placed at the start of the address field, and only when
     * updateForLock is set and the page is secure; otherwise the start drawable is cleared. On
     * tablets a non-lock call also clears the tab's favicon.
     */
    protected void setFaviconAndLock(Drawable favicon, boolean updateForLock) {
        Drawable lock = null;
        if (updateForLock) {
            lock = getLockIcon();
        }
        sUrlText.setCompoundDrawablePadding(10);
        sUrlText.setCompoundDrawablesWithIntrinsicBounds(lock, null, null, null);
        if (m_bTablet && !updateForLock) {
            TabBarTablet.updateFavicon(null, m_webView.getId());
        }
    }

    private Drawable getLockIcon() {
        return ((BaseWebView) m_webView).getSecurityState() == SecurityState.SECURITY_STATE_SECURE
                ? citrix.android.app.Activity.getResources(this).getDrawable(R.drawable.ico_s_lock_svg)
                : null;
    }

    @SuppressLint("NewApi")
    void updateTextActionIcon(String action, boolean force) {
        if (TextUtils.isEmpty(action)) {
            sTextActionIcon.setVisibility(View.GONE);
        } else {
            if (mBookmarkCheck != null) {
                if (!force && mBookmarkCheck.mURL.equals(action)) {
                    return;
                }
                mBookmarkCheck.cancel(true);
            }
            mBookmarkCheck = new BookmarkCheck(citrix.android.app.Activity.getApplicationContext(this), action);
            mBookmarkCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Flushes cookies to storage on the io scheduler; the subscription lives in mDisposable, so
     * ctx_onPause disposes a flush still pending.
     */
    void syncCookieManager() {
        mDisposable.add(Completable.fromAction(new Action() {
                               @Override
                               public void run() {
                                   mCookieManager.flush();
                               }
                           })
                .subscribeOn(Schedulers.io())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        Log.d(TAG, "Cookie Manager flush successful");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, "Cookie Manager flush failed: " + throwable.getMessage());
                    }
                }));
    }

    /**
     * Acts only when the given view is attached; back and forward enablement and icons are set
     * from m_webView's history.
     */
    public void updateNavigationButtonsTab(WebView webView) {
        if (webView.getParent() != null) {
            if (m_bTablet || mActionMenu != null) {
                if (m_back != null) {
                    if (m_webView.canGoBack()) {
                        m_back.setEnabled(true);
                        m_back.setImageResource(R.drawable.ico_arrow_left_svg);
                    } else {
                        m_back.setEnabled(false);
                        m_back.setImageResource(R.drawable.ico_arrow_left_disabled_svg);
                    }
                }
                if (m_forward != null) {
                    if (m_webView.canGoForward()) {
                        m_forward.setEnabled(true);
                        m_forward.setImageResource(R.drawable.ico_arrow_right_svg);
                    } else {
                        m_forward.setEnabled(false);
                        m_forward.setImageResource(R.drawable.ico_arrow_right_disabled_svg);
                    }
                }
            }
        }
    }

    /**
     * Ignored for detached tabs; while the user is editing the field, the URL is saved on the tab
     * instead of overwriting the text.
     */
    public void updateUrl(BaseWebView tabview, String url) {
        if (tabview.getParent() != null) {
            if (!sUrlText.hasFocus()) {
                setUrlText(url, tabview);
                updateTextActionIcon(url, false);
            } else {
                tabview.saveUrl(url);
            }
        }
    }

    @Override
    protected void ctx_onSaveInstanceState(Bundle outState) {
        m_webView.saveState(outState);
        final byte[] state = outState.getByteArray(WEBVIEW_CHROMIUM_STATE);

        if (state != null && state.length > MAX_BUNDLE_SIZE) {
            outState.remove(WEBVIEW_CHROMIUM_STATE);
        }
        super.ctx_onSaveInstanceState(outState);
    }

    @Override
    protected void ctx_onRestoreInstanceState(Bundle savedInstanceState) {
        super.ctx_onRestoreInstanceState(savedInstanceState);
        m_webView.restoreState(savedInstanceState);
    }

    @Override
    protected void ctx_onNewIntent(Intent intent) {
        super.ctx_onNewIntent(intent);

        syncCookieManager();

        setIntent(intent);
        if (mFindDialogVisible) {
            resetFindView();
        }
        if (citrix.android.content.Intent.getBooleanExtra(intent, FROM_BOOKMARKS, false)) {
            m_address = citrix.android.content.Intent.getStringExtra(intent, APP_URL_INTENT_KEY);
            loadAddress(m_address, false);
        } else if (citrix.android.content.Intent.getLongExtra(intent, LOAD_ARCHIVE_FROM_ROW_ID, -1) != -1) {
            new ArchiveRetreivalAsyncTask(citrix.android.app.Activity.getApplicationContext(this),
                    new ArchiveRetreivalAsyncTask.IArchiveRetreivalCallback() {
                        @Override
                        public void onRetreivalFailed() {
                            Log.e(TAG, "Could not load the offline page");
                        }

                        @Override
                        public void onRetreivalSuccess(ArchivedPageInfo archivedPageInfo) {
                            String url = archivedPageInfo.getUrl();
                            if (!UrlRestriction.isBlockedPage(url)) {
                                loadAddress(archivedPageInfo);
                            } else {
                                // The url was blocked after the page was saved for offline use.
                                addTab(url, true);
                            }
                        }
                    }).execute(citrix.android.content.Intent.getLongExtra(intent, LOAD_ARCHIVE_FROM_ROW_ID, -1));
        } else {
            final String action = citrix.android.content.Intent.getAction(intent);
            if (android.content.Intent.ACTION_VIEW.equals(action) || CUSTOM_INTENT_ACTION_VIEW.equals(action)) {
                Uri uri = citrix.android.content.Intent.getData(intent);
                if (uri != null) {
                    m_address = uri.toString();
                    ArrayList<String> cookieList = citrix.android.content.Intent.getStringArrayListExtra(intent, COOKIE_HEADER_ARRAY_INTENT_KEY);
                    if (cookieList != null) {
                        setCookie(cookieList, m_address);
                    }
                }

                if (IWorxWebPolicy.UiCustomization.HIDE_ALL != mUiCustomization) {
                    addTab(m_address, false);
                } else {
                    citrix.android.webkit.WebView.loadUrl(m_webView, m_address);
                }
            }
        }

        onPostNewIntent();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final void onPostNewIntent() {
        invalidateOptionsMenu();

        if (!(citrix.android.webkit.WebView.hasFocus(m_webView))) {
            m_webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }
    }

    /**
     * Sets each header value for the URL, then flushes once.
     */
    private void setCookie(ArrayList<String> cookieList, String url) {
        if (cookieList != null) {
            for (String cookie : cookieList) {
                mCookieManager.setCookie(url, cookie);
            }
            syncCookieManager();
        }
    }

    /**
     * tabIndex is the TabsCache key to show. With removeWebView true the current view is detached
     * and its position reused; with false the caller already removed it and passes the position,
     * where -1 appends at the end.
     */
    void restoreTab(int tabIndex, boolean removeWebView, int index) {

        hidePullToRefreshProgress();

        if (removeWebView) {
            index = citrix.android.view.ViewGroup.indexOfChild(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
        }

        // Keeps the outgoing tab's typed text only when that tab is still in the cache, since a
        // closed tab's view is gone.
        if (TabsCache.instance().getCachedWebView(m_webView.getId()) != null) {
            saveUrl();
        }
        m_webView = TabsCache.instance().getCachedWebView(tabIndex);
        citrix.android.view.ViewGroup.addView(m_viewGroup, m_webView, index);
        m_address = m_webView.getUrl();

        restoreUrl();

        if (!(citrix.android.webkit.WebView.hasFocus(m_webView))) {
            m_webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }

        updateFaviconAndLock(m_webView);
        updateNavigationButtonsTab(m_webView);
        updateRefreshButton(m_webView);
        updateTextActionIcon(sUrlText.getText().toString(), true);
        // Re-applies the user agent the restored tab was using, mobile or desktop.
        MDXProvider.setUserAgent(this, null,
                Util.getUserAgentString(TabsCache.instance().isMobileSiteLoadedInTab(m_webView)));
        ((BaseWebView)m_webView).setOnOverScrollListener(mPullToRefresh);
        invalidateOptionsMenu();
    }

    /**
     * With no URL or an archived page, the address saved by saveUrl or updateUrl is shown and
     * adopted; otherwise the WebView's URL is.
     */
    private void restoreUrl() {
        // We have to check if the address is valid as it might not be.
        // In case the webview is going back from an invalid page
        if (TextUtils.isEmpty(m_address) || ((BaseWebView) m_webView).isLoadingArchivedPage()) {
            String url = ((BaseWebView) m_webView).getSavedUrl();
            sUrlText.setText(url);
            m_address = url;
        } else {
            sUrlText.setText(m_address);
        }
    }

    /**
     * The bar is shown with the WebView's progress only while the current tab is loading.
     */
    void updateProgress() {
        if (((BaseWebView) m_webView).isLoading()) {
            progressHorizontal.setVisibility(View.VISIBLE);
            progressHorizontal.setProgress(m_webView.getProgress());
        } else {
            progressHorizontal.setVisibility(View.GONE);
        }
    }

    public void updateTabBackground(int viewTab, boolean selected) {
        if (m_bTablet) {
            TabBarTablet.updateTabBackground(this, viewTab, selected);
        }
    }

    /**
     * Loading shows the stop icon with id STOP; otherwise the reload icon is enabled if either the
     * field or the tab has an address, and the disabled icon is shown when both are empty; the id
     * returns to REFRESH.
     */
    void updateRefreshButton(WebView tabview) {
        if (((BaseWebView) tabview).isLoading()) {
            m_refreshButton.setImageResource(R.drawable.cancel);
            m_refreshButton.setId(STOP);
            m_refreshButton.setEnabled(true);
        } else {
            if (!(TextUtils.isEmpty(sUrlText.getText().toString())) || !(TextUtils
                    .isEmpty(tabview.getUrl()))) {
                m_refreshButton.setImageResource(R.drawable.reload);
                m_refreshButton.setEnabled(true);
            } else {
                m_refreshButton.setImageResource(R.drawable.ic_refresh_disabled_svg);
                m_refreshButton.setEnabled(false);
            }
            m_refreshButton.setId(REFRESH);
        }
    }

    /**
     * Returns false under HIDE_ALL or at the tab limit. The toast is throttled: a hit at 0 ms
     * shows it, another at 1500 ms is silent, one at 2500 ms shows it again.
     */
    public boolean addTab(String urladdress, boolean focus) {
        if (IWorxWebPolicy.UiCustomization.HIDE_ALL == mUiCustomization) {
            return false;
        }
        int tabcount = TabsCache.instance().getTabCount();
        if (tabcount >= MAX_ALLOWED_TABS) {
            if ((System.currentTimeMillis() - mToastTime) < 2000) {
                return false;
            }
            UserAlert.showToast(this.mActivity, R.string.max_tab_limit);
            mToastTime = System.currentTimeMillis();
            return false;
        }

        // Going from one tab to two makes the tablet close buttons appear.
        if (tabcount == 1) {
            if (m_bTablet) {
                TabBarTablet.showClose();
            }
        }

        updateTabBackground(m_CurrentTabIndex, false);

        createNewTab(urladdress);
        setFaviconAndLock(null, false);

        // An empty address leaves a blank view and focuses the field, opening the keyboard only
        // when focus was requested.
        if (m_address == null || m_address.length() == 0) {
            m_webView.clearView();
            sUrlText.requestFocus();
            if (focus) {
                m_InputMethodManager.showSoftInput(sUrlText, 0);
            }
        } else {
            citrix.android.webkit.WebView.loadUrl(m_webView, m_address);
        }
        progressHorizontal.setVisibility(View.GONE);
        if (m_bTablet) {
            tabcount = TabsCache.instance().getTabCount();
            if (MAX_ALLOWED_TABS == tabcount) {
                ImageButton addTab = (ImageButton) findViewById(R.id.tablet_addtab);
                if (addTab != null) {
                    addTab.setImageResource(R.drawable.ico_plus_disabled_svg);
                }
            }
        }
        return true;
    }

    /**
     * initTab uses the WebView already in the layout; otherwise a fresh layout is inflated and its
     * WebView is moved into the old slot. The view is then registered in TabsCache, whose index
     * becomes its id.
     */
    private void newTab(boolean initTab) {
        if (!initTab) {
            int indexTab = citrix.android.view.ViewGroup.indexOfChild(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
            m_webView = (WebView) citrix.android.view.View.findViewById(
                    getLayoutInflater().inflate(R.layout.webview, null),
                    R.id.tablet_wi_app_store_webview);

            citrix.android.view.ViewGroup.removeView((ViewGroup) m_webView.getParent(), m_webView);
            citrix.android.view.ViewGroup.addView(m_viewGroup, m_webView, indexTab);
        }
        // m_viewGroup always holds the parent of the current WebView, which restoreTab and cleanup
        // depend on.
        m_viewGroup = (ViewGroup) m_webView.getParent();

        if (!(citrix.android.webkit.WebView.hasFocus(m_webView))) {
            m_webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }

        // Requests focus on touch down and up so page inputs take focus; returning false leaves
        // normal touch handling to the WebView.
        m_webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus(View.FOCUS_DOWN);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        ((BaseWebView) m_webView).setOnOverScrollListener(mPullToRefresh);
        m_CurrentTabIndex = TabsCache.instance().addWebView(m_webView);
        m_webView.setId(m_CurrentTabIndex);
        updateRefreshButton(m_webView);
        // A new tab always starts with the phone user agent.
        MDXProvider.setUserAgent(this, null, Util.getUserAgentString(true));
        // new m_webView gets phone UA (true)

        if (m_bTablet) {
            LinearLayout linear;
            mtabBarlinearlayout = (LinearLayout) findViewById(R.id.tablet_tabbar);
            if (mtabBarlinearlayout != null) {
                if (!initTab) {
                    linear = (LinearLayout) getLayoutInflater().inflate(R.layout.tab_bar, null);
                    LinearLayout.LayoutParams linearLayout =
                            new LinearLayout.LayoutParams(
                                    Util.pxFromDp(citrix.android.app.Activity.getApplicationContext(this), TAB_WIDTH),
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    3);
                    FrameLayout.LayoutParams linearParams =
                            (FrameLayout.LayoutParams) mtabBarlinearlayout.getLayoutParams();
                    linearParams.width = Util.pxFromDp(citrix.android.app.Activity.getApplicationContext(this), TAB_WIDTH);
                    linear.setLayoutParams(linearLayout);
                    mtabBarlinearlayout.addView(linear, linearParams);
                    m_CloseTab = (ImageButton) linear.findViewById(R.id.tablet_closetab);
                    m_CloseTab.setBackgroundResource(R.color.solid_background);
                    m_TitleTab = (TextView) linear.findViewById(R.id.tablet_title);
                } else {
                    m_CloseTab = (ImageButton) findViewById(R.id.tablet_closetab);
                    m_TitleTab = (TextView) findViewById(R.id.tablet_title);
                }
                if (m_CloseTab != null) {
                    m_CloseTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button's id is compared with tab indexes, so closing the tab on
                            // screen also closes an open find bar.
                            if (mFindDialogVisible && v.getId() == m_CurrentTabIndex) {
                                resetFindView();
                            }
                            tabletTabButtonClose(v.getId());
                        }
                    });
                }

                if (m_TitleTab != null) {
                    m_TitleTab.setContentDescription(
                            String.format
                                    (citrix.android.app.Activity.getString(this, R.string.str_tab_selected),
                                            m_TitleTab.getText()));
                    m_TitleTab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the already active tab does nothing; otherwise the highlight
                            // moves and the tapped tab is restored.
                            if (m_CurrentTabIndex != v.getId()) {
                                if (mFindDialogVisible) {
                                    resetFindView();
                                }

                                updateTabBackground(m_CurrentTabIndex, false);
                                m_CurrentTabIndex = v.getId();

                                restoreTab(m_CurrentTabIndex, true, -1);
                                updateTabBackground(m_CurrentTabIndex, true);
                                updateProgress();
                            }
                        }
                    });
                }

                new TabBarTablet(m_TitleTab, m_CloseTab).addTabBar(m_CurrentTabIndex);
                // Scrolls the tab strip to the end after 100 ms, once the new entry has been laid
                // out.
                m_Handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HorizontalScrollView horizontalScrollView =
                                (HorizontalScrollView) findViewById(R.id.tab_scroller);
                        if (horizontalScrollView != null) {
                            horizontalScrollView
                                    .fullScroll(View.FOCUS_RIGHT);
                        }
                    }
                }, 100L);
                if (initTab) {
                    TabBarTablet.hideClose();
                }
            }
        }
        updateNavigationButtonsTab(m_webView);
        invalidateOptionsMenu();
    }

    /**
     * Removes the tab's bar entry and cached view. When the closed tab is the one on screen, its
     * slot is remembered and a replacement from getReplaceableIndex is restored there. No tabs
     * left ends the activity; one left hides the close buttons.
     */
    void tabletTabButtonClose(int tabIndex) {
        int indexTab = 0;
        int indexPos = m_CurrentTabIndex;

        mtabBarlinearlayout.removeView((View) TabBarTablet.getParent(tabIndex));
        TabBarTablet.removeTabBar(tabIndex);
        if (tabIndex == indexPos) {
            indexTab = citrix.android.view.ViewGroup.indexOfChild(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
        }

        int tabCount = TabsCache.instance().removeWebview(tabIndex);

        if (tabCount == 0) {
            AnalyticsHelper.sendEvent("WebViewEvents",
                    "Exit",
                    "CloseAllTabs", -1, this);
            finish();
            return;
        }

        int lastIndex = TabsCache.instance().getLastIndex();
        // Clamps the current index when closing shrinks the cache below it.
        if (m_CurrentTabIndex > lastIndex) {
            m_CurrentTabIndex = lastIndex;
        }
        if (tabIndex == indexPos) {
            m_CurrentTabIndex = TabsCache.instance().getReplaceableIndex(tabIndex);
            restoreTab(m_CurrentTabIndex, false, indexTab);
        }

        if (tabCount == 1) {
            TabBarTablet.hideClose();
        }
        updateTabBackground(m_CurrentTabIndex, true);
        updateProgress();
        if (m_bTablet) {
            if (MAX_ALLOWED_TABS > TabsCache.instance().getTabCount()) {
                ImageButton addTab = (ImageButton) findViewById(R.id.tablet_addtab);
                if (addTab != null) {
                    addTab.setImageResource(R.drawable.ico_plus_white_svg);
                }
            }
        }
    }

    /**
     * Sets up downloads, the page client and settings. Each download URL is rewritten and checked
     * first; allowed ones are shown and handed to WebViewDownloadManager, blocked ones produce a
     * toast.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setupWebView(WebViewClient webViewClient, boolean isJSEnable, boolean isSupportWebDownload) {
        if (isSupportWebDownload) {
            m_webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                Pair<String /* URL */, Boolean /* Whether download is allowed */> answer =
                        UrlRestriction.rewriteUrlAndCheckAllowed(url, true /* isDownload */,
                                mActivity);
                String finalUrl = answer.first;
                if (answer.second) {
                    sUrlText.setText(finalUrl);
                    WebViewDownloadManager.startDownload(finalUrl, mimeType, userAgent,
                            contentDisposition,
                            mActivity);
                } else {
                    UserAlert.showToast(mActivity, R.string.blockedDownloadToast);
                }
            });
        }
        citrix.android.webkit.WebView.setWebViewClient(m_webView, webViewClient);

        WebSettings webViewSettings = m_webView.getSettings();
        citrix.android.webkit.WebSettings.setUserAgentString(webViewSettings, Util.getUserAgentString(true /*Phone*/));
        // JavaScript and file access are always enabled here; the isJSEnable flag controls only
        // multiple-window support, which routes window requests to createWindow.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        // turn on zoom capabilities
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setUseWideViewPort(true);
        // Form data is remembered only outside private browsing.
        webViewSettings.setSaveFormData(
                !(getBrowserApplication().getPrivateBrowsing()));
        // Default text encoding comes from a string resource; popups and DOM storage follow the
        // application settings.
        webViewSettings.setDefaultTextEncodingName(citrix.android.app.Activity.getString(this, R.string.EncodingNameLatin1));
        webViewSettings.setSupportZoom(true);
        webViewSettings.setBuiltInZoomControls(true);
        Util.setDisplayZoomControls(webViewSettings, false);
        if (isJSEnable) {
            webViewSettings.setSupportMultipleWindows(true);
        }
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(getBrowserApplication()
                .isPopupEnabled());
        webViewSettings.setDomStorageEnabled(m_BrowserApplication.isDomEnabled());
        // setting the plugin state only, wont be very useful till we have any Plugin.
        // Defaulting it to ON, but a call to android.webkit.settings API wont have any effect.
        // Once any specific plugin is used already.
        webViewSettings.setPluginState(WebSettings.PluginState.ON);
        webViewSettings.setDatabaseEnabled(true);
        // WebView databases go to the private "database" directory.
        String databasePath = citrix.android.app.Activity.getDir(this, DATABASE_PATH, Activity.MODE_PRIVATE).getPath();
        webViewSettings.setDatabasePath(databasePath);
        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
    }

    /**
     * Creates the private appcache directory on first call and caches its path.
     */
    private String getAppCachePath() {
        if (mAppCachePath == null) {
            File file = citrix.android.app.Activity.getDir(this, APP_CACHE, Activity.MODE_PRIVATE);
            mAppCachePath = file.getPath();
        }
        return mAppCachePath;
    }

    // Invoked on a key down event in the activity
    @Override
    @SuppressLint("NewApi")
    public boolean ctx_onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        final WebChromeClient wcc = 
            ((BaseWebView) m_webView).getWebChromeClientInstance();
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mFindDialogVisible)) {
            resetFindView();
            handled = false;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && wcc instanceof CtxWebChromeClient) {
                CtxWebChromeClient client = (CtxWebChromeClient) wcc;
                if (client.getcustomView() != null) {
                    client.hideCustomView();
                    return handled;
                }
            }
            //Dont allow the user to navigate to about:blank page
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (m_webView.canGoBack()) && mUiCustomization != IWorxWebPolicy.UiCustomization.HIDE_ALL) {
                setNoLoadCacheIfRequired(false);
                m_webView.goBack();
                setFaviconAndLock(null, false);
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                final int tabCount = TabsCache.instance().getTabCount();
                final String message;

                // With several tabs the count is formatted into the message, for example 3, and
                // the button reads as closing tabs.
                if (tabCount > 1) {
                    message =
                            String.format(citrix.android.app.Activity.getResources(this)
                                            .getString(R.string.askBeforeExitMessage),
                                    tabCount);
                } else {
                    message =
                            citrix.android.app.Activity.getResources(this)
                                    .getString(R.string.askBeforeExitSingleTabMessage);
                }

                final int btnStringId = (tabCount > 1) ? R.string.closeTabs : R.string.closeTab;

                // AlertDialog still provides the close application dialog to the user.
                showExitDailog(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        finish();
                                        AnalyticsHelper.sendEvent(AnalyticsHelper.DIALOG_EVENTS_OBJECT_NAME, AnalyticsHelper.DLG_EXIT_CLICK, AnalyticsHelper.OK, -1, mActivity);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                        AnalyticsHelper.sendEvent(AnalyticsHelper.DIALOG_EVENTS_OBJECT_NAME, AnalyticsHelper.DLG_EXIT_CLICK, AnalyticsHelper.CANCEL, -1, mActivity);
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        AnalyticsHelper.sendEvent(AnalyticsHelper.DIALOG_EVENTS_OBJECT_NAME, AnalyticsHelper.DLG_EXIT_CLICK, AnalyticsHelper.CANCEL, -1, mActivity);
                                    }
                                } ,
                        message, btnStringId);
            } else {
                handled = super.ctx_onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    /**
     * Positive finishes, neutral cancels, and the cancel listener covers back or an outside tap;
     * each reports analytics.
     */
    private void showExitDailog(
            android.content.DialogInterface.OnClickListener OkListener,
            android.content.DialogInterface.OnClickListener CancelListener,
            android.content.DialogInterface.OnCancelListener CancelCallback,
            String message,
            int buttonMsg) { // Ask the user before closing the application
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(message);

        alertbox.setPositiveButton(buttonMsg, OkListener);

        alertbox.setNeutralButton(android.R.string.cancel, CancelListener);

        alertbox.setOnCancelListener(CancelCallback);
        UserAlert.logAlertDialog(R.string.askBeforeExitSingleTabMessage);
        alertbox.show();
    }

    /**
     * Detaches all views, pauses cached WebViews, wipes private browsing data when that mode is
     * on, then clears every cached tab and tablet tab bar entry.
     */
    public void cleanup() {
        if (m_bCleanupDone != true) {
            // Remove our WebView
            citrix.android.view.ViewGroup.removeView(m_viewGroup, m_webView);
            citrix.android.view.ViewGroup.removeAllViews(m_viewGroup);

            TabsCache.instance().pauseWebView();

            if (getBrowserApplication().getPrivateBrowsing()) {

                Cleanup.clearCookies();
                Cleanup.clearHistory();
                Cleanup.clearFormData();
                Cleanup.clearPasswords(false);
                Cleanup.clearDatabases();
                Cleanup.clearLocationAccess();
            }
            TabsCache.instance().clearAll();

            TabBarTablet.removeAll();
            m_bCleanupDone = true;
        }
    }

    /**
     * Hides the keyboard and clears the lock, rewrites the text, and loads it directly when it is
     * a valid URL; otherwise it is validated in the background with the progress bar at 25.
     * Returns false only for empty input, even while validation is pending.
     */
    @SuppressLint("NewApi")
    private boolean loadAddress(String urlToLoad, boolean addSiteToAdapter,
                                ArchivedPageInfo offlinePage) {
        m_InputMethodManager.hideSoftInputFromWindow(sUrlText.getWindowToken(), 0);
        setFaviconAndLock(null, false);

        if (TextUtils.isEmpty(urlToLoad)) {
            return false;
        }

        if (m_bTablet) {
            TabBarTablet.updateTitle(m_webView.getId(),
                    citrix.android.app.Activity.getString(this, R.string.strLoading),
                    m_webView.getVisibility() == View.VISIBLE);
        }

        // redirect URLs for Citrix mobile browse
        String rewrittenUrl = Util.rewriteCtxmobilebrowserUrl(urlToLoad, 
                               this);
        String storeURL = Util.getWebStoreAddress(rewrittenUrl);
        // Text that is not an app store address keeps the rewritten form.
        if (TextUtils.isEmpty(storeURL)) {
            // if it is not an app store url
            storeURL = rewrittenUrl;
        }
        sUrlText.clearFocus();

        if (!(citrix.android.webkit.WebView.hasFocus(m_webView))) {
            m_webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        }

        if (!TextUtils.isEmpty(storeURL)) {
            if (Util.isValidUrl(storeURL)) {
                loadAddressAfterValidation(storeURL, addSiteToAdapter, offlinePage, m_webView);
            } else {
                progressHorizontal.setVisibility(View.VISIBLE);
                progressHorizontal.setProgress(25);
                // The raw text is kept under the tab id so the result can be matched to its tab
                // even if the user switches tabs meanwhile.
                mSearchMap.put(m_webView.getId(), rewrittenUrl);
                // The entered text is not a valid url; validate it in the background
                UrlValidationTask urlValidationTask = new UrlValidationTask(this,
                        m_webView.getId());
                // Registers the task so it learns of a change to this WebView's id before it
                // reports back.
                TabsCache.instance()
                        .setOnWebViewIdUpdatedListener(m_webView.getId(), urlValidationTask);
                urlValidationTask
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storeURL, this);
            }
        } else {
            // An empty store address is treated as validated for the current tab, so
            // onValidationCompleted works from m_address.
            onValidationCompleted(true, -1);
        }
        return true;
    }

    /**
     * tabId -1 means the current tab and m_address; otherwise the stored text is removed from
     * mSearchMap and the target view comes from the cache unless that tab is on screen. A
     * non-empty store address with result false loads directly; every other case searches.
     */
    @Override
    public void onValidationCompleted(boolean result, int tabId) {
        progressHorizontal.setVisibility(View.GONE);
        String address;
        WebView webview;

        if (tabId == -1) {
            address = m_address;
            webview = m_webView;
        } else {
            address = mSearchMap.get(tabId);
            mSearchMap.remove(tabId);
            if (m_CurrentTabIndex != tabId) {
                webview = TabsCache.instance().getCachedWebView(tabId);
            } else {
                webview = m_webView;
            }
        }

        Log.d("OnValidationCompleted", "Address validated: " + address);
        if (address != null && webview != null) {
            String storeAddress = Util.getWebStoreAddress(address);
            if (!TextUtils.isEmpty(storeAddress) && !result) {
                loadAddressAfterValidation(storeAddress, !UrlRestriction.isBlockedPage(address), null, webview);
            } else {
                search(webview, address);
            }
        }
    }

    /**
     * The raw text joins the suggestions, then is URL-encoded, so "foo bar" becomes "foo+bar"; if
     * encoding throws, the raw text is used.
     */
    private void search(final WebView webview, String address) {
        m_adapter.addSite(address);
        // search on google for the entered string
        try {
            address = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        citrix.android.webkit.WebView.loadUrl(webview, String.format(SEARCH_ENGINE, address));
        TNPSHelper.postEvent(TNPSHelper.TNPSEvents.APP_URL, Util.isNetworkAvailable(this));
        AnalyticsHelper.sendEvent("WebViewEvents", "SearchOrURLEvent",
                "Search", -1, this);
    }

    /**
     * Loads an archived page through BaseWebView or the URL through the wrapper, then sets the
     * security state from the scheme: https gives SECURE, anything else NOT_SECURE.
     */
    private void loadAddressAfterValidation(String urlToLoad,
                                            boolean addSiteToAdapter, ArchivedPageInfo archivedPageInfo, WebView webView) {
        if (addSiteToAdapter) {
            m_adapter.addSite(urlToLoad);
        }
        if (archivedPageInfo != null) {
            sUrlText.setText(archivedPageInfo.getUrl());
            ((BaseWebView) webView).load(archivedPageInfo);
        } else {
            citrix.android.webkit.WebView.loadUrl(webView, urlToLoad);
        }
        if (URLUtil.isHttpsUrl(urlToLoad)) {
            ((BaseWebView) webView).setSecurityState(SecurityState.SECURITY_STATE_SECURE);
        } else {
            ((BaseWebView) webView).setSecurityState(SecurityState.SECURITY_STATE_NOT_SECURE);
        }
        TNPSHelper.postEvent(TNPSHelper.TNPSEvents.APP_URL, Util.isNetworkAvailable(this));
        AnalyticsHelper.sendEvent("WebViewEvents", "SearchOrURLEvent",
                "URL", -1, this);
    }

    public boolean loadAddress(String urlToLoad, boolean addSiteToAdapter) {
        return loadAddress(urlToLoad, addSiteToAdapter, null);
    }

    public boolean loadAddress(ArchivedPageInfo archivePageInfo) {
        // Archived pages are never added to suggestions.
        return loadAddress(archivePageInfo.getUrl(), false, archivePageInfo);
    }

    /**
     * Static, so it returns null until an activity has run initializeUi.
     */
    public static MobileBrowserApplication getBrowserApplication() {
        return m_BrowserApplication;
    }

    public int getCurrentTabIndex() {
        return m_CurrentTabIndex;
    }

    public void setHorizontalProgress(int newProgress) {
        progressHorizontal.setProgress(newProgress);
    }

    public void openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        if (mFilePathCallback != null) {
            return;
        }
        mFilePathCallback = filePathCallback;
        String[] acceptedTypes = params.getAcceptTypes();
        String mimeType = "";
        if ((acceptedTypes != null) && (acceptedTypes.length > 0)) {
            // Grab the first type from the array to determine the MIME type we are
            // looking for.
            mimeType = acceptedTypes[0];
            if (mimeType.length() > 0) {
                startFileChooser(mimeType);
                AnalyticsHelper.sendEvent("WebViewEvents", "StartFileChooser",
                        "Mime Type : " + mimeType, -1, this);
            } else {
                startFileChooser(AcceptAllFiles);
                AnalyticsHelper.sendEvent("WebViewEvents", "StartFileChooser",
                        "AcceptAllFiles", -1, this);
            }
        } else {
            // No accepted types were given, so accept all files
            startFileChooser(AcceptAllFiles);
            AnalyticsHelper.sendEvent("WebViewEvents", "StartFileChooser",
                    "AcceptAllFiles", -1, this);
        }
    }

    /**
     * Creates a timestamped temp file under cache/camera and shares it through FileProvider;
     * IOException from file creation propagates, and startFileChooser then opens the chooser
     * without the camera option.
     */
    private Intent createCameraIntent() throws IOException {
        Intent cameraIntent;

        // The captured image is stored in a temporary file in the cache directory
        // and shared through the FileProvider.

        String timeStamp = IMAGE_NAME_FORMATTER.format(new Date());

        File cacheDir = citrix.android.app.Activity.getCacheDir(this);

        File cameraFilePath = new File(cacheDir, CAMERA_PATH);

        if (!cameraFilePath.exists()) {
            cameraFilePath.mkdir();
        }

        File imageFile = File.createTempFile(timeStamp, IMAGE_SUFFIX, cameraFilePath);
        mCapturedImageURI = FileProvider.getUriForFile(this, "com.pelvaro.browser.zipfileprovider", imageFile);
        cameraIntent = citrix.android.content.Intent.createObject(MediaStore.ACTION_IMAGE_CAPTURE);
        citrix.android.content.Intent.putExtra(cameraIntent, MediaStore.EXTRA_OUTPUT,
                mCapturedImageURI);

        return cameraIntent;
    }

    /**
     * Offers openable content of the given type in a chooser, with the camera capture intent as an
     * extra initial choice.
     */
    private void startFileChooser(String mimeType) {
        Intent intent = citrix.android.content.Intent.createObject(Intent.ACTION_GET_CONTENT);

        citrix.android.content.Intent.addCategory(intent, Intent.CATEGORY_OPENABLE);
        citrix.android.content.Intent.setType(intent, mimeType);
        intent = citrix.android.content.Intent.createChooser(intent, citrix.android.app.Activity.getString(this,
                R.string.filePickerPrompt));
        try {
            Intent imageCapture = createCameraIntent();
            citrix.android.content.Intent.putExtra(intent, Intent.EXTRA_INITIAL_INTENTS,
                    new Parcelable[]{imageCapture});
        } catch (IOException ex) {
            Log.e(TAG, "Failed to create camera image file!");
        }
        citrix.android.app.Activity.startActivityForResult(this, intent,
                FILECHOOSER_RESULTCODE);
    }

    /**
     * Clamps the current index to the last cached tab before restoring it.
     */
    public void updateTabIndex() {
        int lastIndex = TabsCache.instance().getLastIndex();
        if (m_CurrentTabIndex > lastIndex) {
            m_CurrentTabIndex = lastIndex;
        }
        restoreTab(m_CurrentTabIndex, true, -1);
    }

    /**
     * Requires drawActionBarTitle to have assigned sUrlText.
     */
    public static String getUrlText() {
        return sUrlText.getText().toString();
    }

    /**
     * Names the file from random bytes in URL-safe Base64 without line breaks, so the name
     * contains no '/' or '+' and is safe as a file name.
     */
    private String getOfflineSavedFileLocation(File externalPath) {
        String filename = Base64.encodeToString(SecurityUtils.getRandomBytes(mActivity),
                Base64.NO_WRAP | Base64.URL_SAFE);
        String path = externalPath.getPath();
        filename = path + "/" + filename + ".mhtml";
        File fileTosave = new File(filename);
        return fileTosave.getAbsolutePath();
    }

    /**
     * Only http and https URLs reach the field, and never while an archived page is shown, so
     * about:blank or data URLs do not replace the typed address.
     */
    public static void setUrlText(String urlText, BaseWebView webView) {
        if (!(webView.isLoadingArchivedPage())) {
            if (URLUtil.isNetworkUrl(urlText)) {
                sUrlText.setText(urlText);
            }
        }
    }

    /**
     * Whether a home page exists is decided from mHomePageInfo, while SetByPolicy or SetByUser
     * comes from the argument; the value goes to custom dimension 21, or "NotSet".
     */
    public void sendHomePageInfoAsCustomDimension(HomePageInfo homePageInfo) {

        boolean isHomePageSet;

        if (mHomePageInfo != null && !Util.isNullOrEmptyString(mHomePageInfo.getUrl())) {
            isHomePageSet = true;
        } else {
            isHomePageSet = false;
        }

        if (isHomePageSet) {
            AnalyticsHelper.updateCustomDimension(this, 21,
                    homePageInfo.isSetByPolicy() ? "SetByPolicy" :
                            "SetByUser");
        } else {
            AnalyticsHelper.updateCustomDimension(this, 21,
                    "NotSet");
        }
    }

    public boolean getPasswordCachingEnable() {
        return mPasswordCachingEnabled;
    }

    @Override
    public void onClick(View v) {
        buttonClick(v);
    }

    /**
     * Phone numbers, editable fields, geo addresses and unknown hits get no context menu.
     */
    private void initaliseUnhandledList() {
        mUnhandledResultList = new ArrayList<>();
        mUnhandledResultList.add(WebView.HitTestResult.PHONE_TYPE);
        mUnhandledResultList.add(WebView.HitTestResult.EDIT_TEXT_TYPE);
        mUnhandledResultList.add(WebView.HitTestResult.GEO_TYPE);
        mUnhandledResultList.add(WebView.HitTestResult.UNKNOWN_TYPE);
    }

    /**
     * Only the first result decides; a grant is reported to analytics, a denial may show the
     * settings dialog, and super is always called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        PermissionHelper permissionHelper = PermissionHelper.getInstance();
        String permissionType = permissionHelper.getPermissionIdFromRequestCode(requestCode);

        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            permissionHelper.permissionGranted(requestCode);
            AnalyticsHelper.sendEvent("WebViewEvents", "AppLevelPermissionSet",
                    permissionHelper.getPermissionEnglishNameFromId(permissionType) + "Granted", -1, this);
        } else {
            permissionHelper.permissionDenied(requestCode);
            // check if permission denied to show settings dialog
            permissionHelper.showSettingsDialogIfNeeded(permissionType, this);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On a blocked page the typed address is used instead of the block page's URL.
     */
    public String getAddressForSaving() {
        String currentWebViewUrl = m_webView.getUrl();
        if (UrlRestriction.isBlockedPage(currentWebViewUrl)) {
            return getUrlText();
        }
        return currentWebViewUrl;
    }

    public boolean isEmptyOrBlocked(String url) {
        return (TextUtils.isEmpty(url) || UrlRestriction.isBlockedPage(url));
    }

    public void toggleSiteView() {
        TabsCache.instance().toggleUserAgentForCurrentTab(this, m_webView);
    }

    public WebView getCurrentWebView() {
        return m_webView;
    }


    /****
     * Deletes the zipped support log file if it is older than 10 minutes.
     */
    private void removeLogFileIfExists(Context context) {
        // For example, a file modified 11 minutes ago gives 660,000 ms, above 600,000, and is
        // deleted on a background thread; one 5 minutes old is kept.
        File mLogFile = new File(citrix.android.content.Context.getFilesDir(context).getAbsolutePath() + "/Secure Web.zip");
        if (mLogFile.exists()) {
            long previousTimeDiff = System.currentTimeMillis() - mLogFile.lastModified();
            if (previousTimeDiff > TIME_TO_DELETE_LOGS) {
                final File fileToDelete = mLogFile;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // delete the log file if file is older than 10 mins
                        Log.d(TAG, "zipped log file deleted from webviewactivity onCreate = " + fileToDelete.delete());
                    }
                }).start();
            }
        }
    }
    
    /**
     * Only switches the cache mode to LOAD_NO_CACHE when the neighbouring history entry is dirty;
     * it does not restore a previous mode here.
     */
    public void setNoLoadCacheIfRequired(boolean isForward) {
        if(isHistoryUrlDirty(isForward)) {
            m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * Looks at the history entry one step forward or back, for example index 2 going forward
     * checks index 3; a clean tab, a null entry or an out-of-range index gives false.
     */
    private boolean isHistoryUrlDirty(boolean isForward) {
        if (m_webView != null && TabsCache.instance().isTabDirty(m_webView)) {
            WebBackForwardList currentList = m_webView.copyBackForwardList();
            int currentIndex = currentList.getCurrentIndex();
            currentIndex = isForward ? ++currentIndex : --currentIndex;
            try {
                WebHistoryItem historyItem = currentList.getItemAtIndex(currentIndex);
                if (historyItem != null) {
                    return TabsCache.instance().isUrlDirty(m_webView, historyItem.getUrl());
                }
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Stops the refresh spinner when switching tabs so it does not stay on the new one.
     */
    void hidePullToRefreshProgress() {
        if (mPullToRefresh != null && mPullToRefresh.isRefreshing()) {
            mPullToRefresh.setRefreshing(false);
        }
    }

    /**
     * Pull-to-refresh needs the layout, a loaded URL and the page scrolled to its very top.
     */
    boolean canTriggerPullToRefresh() {
        return mPullToRefresh != null
                && !TextUtils.isEmpty(m_webView.getUrl())
                && m_webView.getScrollY() == 0;
    }

    public WebViewPullToRefreshLayout getPullToRefresh() {
        return mPullToRefresh;
    }
    public static void setIsInTestMode(boolean isInTestMode) {
        sIsInTestMode = isInTestMode;
    }

    public static boolean getInTestMode() {
        return sIsInTestMode;
    }
}
