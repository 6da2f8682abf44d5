/*
 * Connects WebView chrome callbacks to the hosting browser activity. It handles geolocation
 * prompts, favicon, title and progress updates, popup windows, file choosing, window closing,
 * JavaScript dialogs and fullscreen custom views. Geolocation and file-chooser requests that need
 * a runtime permission are parked in fields and registered with PermissionHelper under codes 1 and
 * 2, and onRequestPermissionsResult resumes them. The pending geolocation callback, origin and
 * remember flag are shared by the prompt method, the dialog's button and cancel handlers, and the
 * permission result path. A custom view is shown over the window's decor view by showCustomView
 * and removed by hideCustomView, which restores the orientation saved when it was shown.
 */
package com.pelvaro.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.tabs.TabBarTablet;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.util.Util;

/**
 * CtxWebChromeClient is a subclass of WebChromeClient. This class is responsible
 * for handling events/callbacks from native Android library.
 */
public class CtxWebChromeClient extends WebChromeClient implements View.OnClickListener,
        PermissionHelper.PermissionChangeListener
{
    private final static String TAG = CtxWebChromeClient.class.getName();

    /**
     * Bundle key that requestFocusNodeHref fills with the focused link's address, read back in
     * onCreateWindow.
     */
    private final static String URL = "url";

    /**
     * Pending geolocation answer. It is set by each prompt and cleared after share, deny or
     * cancel, so one request is answered from the dialog only once.
     */
    private GeolocationPermissions.Callback mCallback;
    private String mOrigin;
    /**
     * Mirrors the remember checkbox through its listener and is passed as the retain argument of
     * the callback. It is reset to true after each answer to match the checkbox being re-checked
     * before the next prompt.
     */
    private boolean mRemember;
    /**
     * Built on the first prompt and reused for later ones, together with the checkbox and message
     * views below.
     */
    private AlertDialog mGeoAlertDialog;
    private CheckBox mRememberCheckbox;
    private TextView mGeoMessageText;

    WebViewActivity m_webViewActivity;

    // flag indicating if the device is a tablet or a phone
    private boolean m_bTablet;

    private WebView m_webView;
    /**
     * Non-null only while a custom view is on screen; showCustomView uses it to refuse a second
     * one.
     */
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private CustomViewCallback mCustomViewCallback;
    /**
     * Orientation the activity requested before the custom view appeared, restored by
     * hideCustomView.
     */
    private int mOriginalOrientation;
    protected View mVideoProgressView;

    /**
     * Time in milliseconds of the last blocked-popup toast. The starting value of 0 lets the first
     * toast show.
     */
    private long mToastTime = 0;
    /**
     * This field and the next hold a file-chooser request while storage permission is pending
     * under code 2.
     */
    private FileChooserParams mFileChooserParams;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Cancelling the dialog, for example with Back, counts as a denial that is not retained, and
     * clears the pending callback.
     */
    DialogInterface.OnCancelListener mCancelListener = new DialogInterface
            .OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mCallback.invoke(mOrigin, false, false);
            mCallback = null;
            mRemember = true;
        }
    };

    public CtxWebChromeClient(WebViewActivity activity, WebView view)
    {
        m_webViewActivity = activity;
        // The tablet check is made once here, and every later callback branches on it.
        m_bTablet = Util.isTablet(m_webViewActivity);
        m_webView = view;
    }

    /**
     * Asks the user whether the given origin may use the device location
     *
     * @param origin String
     * @param callback GeolocationPermissions.Callback
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        // Stored before any permission check, because the permission result path re-enters this
        // method with these fields.
        mCallback = callback;
        mOrigin = origin;
        MobileBrowserApplication application =
                (MobileBrowserApplication) citrix.android.app.Activity
                        .getApplicationContext(m_webViewActivity);
        // If location services are off or the application disallows location, the request is
        // denied at once and nothing is retained.
        if (Util.isLocationServiceEnabled(m_webViewActivity) &&
                application.isLocationAccessEnabled()) {

            // A true result is treated as a permission request in progress. The prompt is
            // deferred, and listener code 1 makes onRequestPermissionsResult come back through
            // onLocationPermissionResult.
            if (PermissionHelper.getInstance().askForPermission(
                    "android.permission.ACCESS_FINE_LOCATION", m_webViewActivity)) {
                PermissionHelper.getInstance().addChangeListener(1, this);
                return;
            }

            // Closes a pending go-to-settings dialog so it does not stack under the geolocation
            // prompt.
            if (PermissionHelper.isShowingGoToSettingsDialog())
            {
                PermissionHelper.sSettingsAlertDialog.dismiss();
            }

            if (mGeoAlertDialog == null) {
                LayoutInflater factory = m_webViewActivity.getLayoutInflater();
                View user_layout = factory.inflate(R.layout.permission_prompt, null);
                mRememberCheckbox = (CheckBox) citrix.android.view.View.findViewById(user_layout, R.id.remember);
                mRememberCheckbox.setOnCheckedChangeListener(new CompoundButton
                        .OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mRemember = isChecked;
                    }
                });
                mGeoMessageText = (TextView) citrix.android.view.View.findViewById(user_layout, R.id.message);
                Button shareBtn = (Button) citrix.android.view.View.findViewById(user_layout, R.id.shareBtn);
                Button denyBtn = (Button) citrix.android.view.View.findViewById(user_layout, R.id.denyBtn);
                shareBtn.setOnClickListener(this);
                denyBtn.setOnClickListener(this);
                mGeoAlertDialog = new AlertDialog.Builder(m_webViewActivity)
                        .setView(user_layout).create();
                mGeoAlertDialog.setOnCancelListener(mCancelListener);
            }
            // Each prompt starts with remember checked; the checkbox listener keeps mRemember in
            // step.
            mRememberCheckbox.setChecked(true);
            // Only the host part of the origin is shown, without scheme or path.
            mGeoMessageText.setText(String.format(citrix.android.app.Activity.getString
                            (m_webViewActivity, R.string.geolocation_permissions_message),
                            Uri.parse(origin).getHost()));
            mGeoAlertDialog.show();
            UserAlert.logAlertDialog(R.string.geolocation_permissions_message);
        } else {
            callback.invoke(origin, false, false);
        }
    }


    @Override
    public void onClick(final View view) {
        // Both buttons answer with the current remember choice. dismiss() does not fire the cancel
        // listener, so the callback is not invoked a second time.
        switch(view.getId()) {
        case R.id.shareBtn:
           mCallback.invoke(mOrigin, true, mRemember);
           mGeoAlertDialog.dismiss();
           mCallback = null;
           mRemember = true;
           break;
        case R.id.denyBtn:
           mCallback.invoke(mOrigin, false, mRemember);
           mGeoAlertDialog.dismiss();
           mCallback = null;
           mRemember = true;
           break;
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // Closes the prompt without invoking the pending callback.
        if (mGeoAlertDialog != null && mGeoAlertDialog.isShowing()) {
            mGeoAlertDialog.dismiss();
        }
    }

    @Override
    public void onReceivedIcon(final WebView view, Bitmap icon) {
        Drawable favIcon = m_webViewActivity.getDrawableFavicon(icon);

        // A view with a parent is treated as the active tab. On a tablet the toolbar icon is
        // cleared, and the favicon goes to the tab bar entry keyed by the WebView id.
        if (view.getParent() != null) {
            if (m_bTablet) {
                m_webViewActivity.setFaviconAndLock(null, true);
            } else {
                m_webViewActivity.setFaviconAndLock(favIcon, true);
            }
        }
        if (m_bTablet) {
            TabBarTablet.updateFavicon(favIcon, (view.getId()));
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress from detached background tabs is ignored so it does not move the shared
        // progress bar.
        if (view.getParent() != null) {
            m_webViewActivity.setHorizontalProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(final WebView view, String title) {
        if (m_bTablet) {
            // The tab bar title is updated for every tab, and the visibility flag tells it whether
            // this tab is the one shown.
            TabBarTablet.updateTitle((view.getId()), title,
            view.getVisibility() == View.VISIBLE);
        }

        if (view.getParent() != null) {
            m_webViewActivity.updateFaviconAndLock(view);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated once and reused for every video load.
        if (mVideoProgressView == null) {
            LayoutInflater inflater = LayoutInflater.from(m_webViewActivity);
            mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        // For the active tab, requestFocusNodeHref fills msg with the focused link under the "url"
        // key, the activity builds the window, and returning true tells WebView that resultMsg
        // will be answered.
        if (view.getParent() != null) {
            Message msg = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(msg);
            String url = msg.getData().getString(URL);
            m_webViewActivity.createWindow(resultMsg, url);
            return true;
        } else {
            // If not called from the active tab, check the last
            // popup menu time to determine if popup dialogs need
            // to be throttled.
            if (System.currentTimeMillis() - mToastTime < 2000) {
                return false;
            }
            else {
                UserAlert.showToast(m_webViewActivity,
                    R.string.too_many_popup_dialog_message);
                mToastTime = System.currentTimeMillis();
                return false;
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {

        // Always returns true, so WebView waits for filePathCallback. When permission is being
        // requested, the request is parked until result code 2 arrives.
        if (PermissionHelper.getInstance().askForPermission(
                "android.permission.READ_EXTERNAL_STORAGE", m_webViewActivity)) {
                PermissionHelper.getInstance().addChangeListener(2, this);
            mFileChooserParams = fileChooserParams;
            mFilePathCallback = filePathCallback;
        } else {
            m_webViewActivity.openFileChooser(filePathCallback, fileChooserParams);
        }

        return true;
    }

    /**
     * Method to execute when the current page wants to close window, looking for the webview inside
     * MAM Browser's webview list, removes it and if webview in the remove list empty then it'll
     * finish current activity
     *
     * @param window View
     */
    @SuppressLint("NewApi")
    @Override
    public void onCloseWindow(WebView window)
    {
        int webviewId = window.getId();
        Log.d(TAG, "onCloseWindow - page closing window: " + webviewId);
        // A view without an id cannot be matched to a tab, so nothing is closed.
        if (webviewId == WebView.NO_ID) {
            return;
        }
        if (m_bTablet) {
            m_webViewActivity.tabletTabButtonClose(webviewId);
        } else { // Phone
            /*
             * Remove the closed webview from our webviews. Then if there are no more webviews open,
             * finish the activity, otherwise update the tab index.
             */
            int currId = TabsCache.instance().removeWebview(webviewId);

            if (currId == 0) {
                m_webViewActivity.finish();

                // Analytics
                AnalyticsHelper.sendEvent("WebViewEvents",
                    "Exit",
                    "CloseAllTabs", -1, m_webViewActivity);
            } else {
                m_webViewActivity.updateTabIndex();
            }
            // Run in both phone branches, because the current tab may have changed or the activity
            // may be finishing.
            m_webViewActivity.invalidateOptionsMenu();
            m_webViewActivity.updateProgress();
        }
    }

    @Override
    public boolean onJsAlert(final WebView view, String rawUrl, String message,
        final JsResult result)
    {
        // The page URL is rewritten and checked against policy. If allowed, the default dialog is
        // shown with the rewritten URL. Otherwise the alert is confirmed silently and returning
        // true keeps WebView from showing its own dialog.
        Pair<String, Boolean> pair = UrlRestriction.rewriteUrlAndCheckAllowed(rawUrl, true,
                m_webViewActivity);
        String finalUrl = pair.first;
        if (pair.second)
            return super.onJsAlert(view, finalUrl, message, result);
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(final WebView view, String rawUrl, String message,
        final JsResult result)
    {
        // When the URL is blocked, confirming without a dialog lets the navigation away go ahead.
        Pair<String, Boolean> pair = UrlRestriction.rewriteUrlAndCheckAllowed(rawUrl, true,
                m_webViewActivity);
        String finalUrl = pair.first;
        if (pair.second)
            return super.onJsBeforeUnload(view, finalUrl, message, result);
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(final WebView view, String rawUrl, String message,
        final JsResult result)
    {
        // When the URL is blocked, cancelling makes the page's confirm() return false without
        // showing a dialog.
        Pair<String, Boolean> pair = UrlRestriction.rewriteUrlAndCheckAllowed(rawUrl, true,
                m_webViewActivity);
        String finalUrl = pair.first;
        if (pair.second)
            return super.onJsConfirm(view, finalUrl, message, result);
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(final WebView view, String rawUrl, String message,
        String defaultValue,
        final JsPromptResult result)
    {
        // When the URL is blocked, cancelling makes the page's prompt() return null without
        // showing a dialog.
        Pair<String, Boolean> pair = UrlRestriction.rewriteUrlAndCheckAllowed(rawUrl, true,
                m_webViewActivity);
        String finalUrl = pair.first;
        if (pair.second)
            return super.onJsPrompt(view, finalUrl, message, defaultValue, result);
        result.cancel();
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onShowCustomView(final View view,
                                 final CustomViewCallback callback) {
        // This overload passes no orientation, so the activity's current one is kept.
        showCustomView(view, m_webViewActivity.getRequestedOrientation(), callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
                                 CustomViewCallback callback) {
        showCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        hideCustomView();
    }

    /**
     * Call back method generated once the permission is granted or denied
     * permission
     *
     * @param permissionCode
     * @param granted
     */
    @Override
    public void onRequestPermissionsResult(int permissionCode, boolean granted) {
        // The listener is removed first, so each registration handles exactly one result.
        PermissionHelper.getInstance().removeChangeListener(permissionCode, this);
        switch (permissionCode) {
            case 1:
                onLocationPermissionResult(granted, FeatureFlags.isLocationPermissionWorkAroundEnabled());
                break;
            case 2:
                // If granted, the parked request goes to the chooser. If denied, delivering null
                // ends the page's request. The fields are cleared either way, ready for the next
                // request.
                if (granted) {
                    m_webViewActivity.openFileChooser(mFilePathCallback, mFileChooserParams);
                } else if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFileChooserParams = null;
                mFilePathCallback = null;
                break;
        }
    }

    /**
     * Handling geolocaion access depending upon the result of the permission
     * granted or denied result from the user
     *
     * @param granted
     * @param workAroundEnabled
     */
    private void onLocationPermissionResult(boolean granted, boolean workAroundEnabled) {

        // When granted, the prompt method is re-entered with the saved origin and callback to show
        // the dialog. When denied, the page is refused, and the feature flag decides whether that
        // refusal is retained.
        if (granted) {
            onGeolocationPermissionsShowPrompt(mOrigin, mCallback);
        } else {
            mCallback.invoke(mOrigin, false, workAroundEnabled);
        }
    }

    /**
     * Only one custom view can show at a time; a second one is ended at once through its callback.
     * The orientation is saved before the requested one is applied, and the WebView is hidden
     * while the view fills the decor view.
     */
    void showCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // Store the current requested orientation mode
        mOriginalOrientation = m_webViewActivity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) m_webViewActivity.getWindow()
                .getDecorView();
        mFullscreenContainer = new FullscreenHolder(m_webViewActivity);
        mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        decor.addView(mFullscreenContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        setFullscreen(true);
        m_webView.setVisibility(View.INVISIBLE);
        mCustomViewCallback = callback;
        // Set the requested orientation
        m_webViewActivity.setRequestedOrientation(requestedOrientation);
    }

    private void setFullscreen(boolean enabled) {
        Window window = m_webViewActivity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // Only the fullscreen bit is set or cleared, leaving other window flags untouched.
        // setAttributes is needed for the change to take effect.
        int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }

    void hideCustomView() {
        // Visibility is restored before the null check, so the WebView reappears even when no
        // custom view was shown.
        m_webView.setVisibility(View.VISIBLE);
        if (mCustomView == null) {
            return;
        }
        // Teardown mirrors showCustomView: the container is removed and the fields cleared before
        // the callback is told the view is hidden, and the saved orientation is restored last.
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) m_webViewActivity.getWindow()
                .getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        mCustomViewCallback.onCustomViewHidden();
        m_webViewActivity.setRequestedOrientation(mOriginalOrientation);
    }

    public View getcustomView() {
        return mCustomView;
    }

    /**
     * Black backdrop for a fullscreen custom view. onTouchEvent returns true, consuming touches
     * the child does not handle so they never reach the views beneath it in the decor view.
     */
    static class FullscreenHolder extends FrameLayout
    {
        public FullscreenHolder(Context ctx)
        {
            super(ctx);
            setBackgroundColor(getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}
