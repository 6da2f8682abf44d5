/*
 * Wraps a tunnelled web view so that loadUrl, postUrl, loadDataWithBaseURL and reload first pass
 * their URL through UrlRestriction.rewriteUrlAndCheckAllowed, loading the rewritten URL when it is
 * allowed and the blocked page otherwise. Callers record the loading flag, saved URL and security
 * state through the protected setters. A flag set by load(ArchivedPageInfo) marks archived content
 * until an allowed loadUrl leaves file URLs. Touch events record vertical finger positions so that
 * onOverScrolled can notify a listener when the page is pulled at its top. When the feature flag
 * is on, a tunnel progress dialog opens at construction and closes on tunnel success, failure or
 * session expiry.
 */
package com.pelvaro.browser;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;

import androidx.core.view.MotionEventCompat;

import citrix.android.webkit.WebView;

import com.pelvaro.Log;
import com.pelvaro.browser.archive.ArchivedPageInfo;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.pulltorefresh.WebViewOverScrollListener;
import com.pelvaro.mvpn.TunnelInitializer;
import com.pelvaro.mvpn.TunnelledWebView;
import com.pelvaro.util.Util;

import java.util.Map;

public class BaseWebView extends TunnelledWebView {

    private static final String TAG = "BaseWebView";

    private boolean mIsLoading = false;
    private String mUrl;
    /**
     * Stays NOT_SECURE until a caller sets another state.
     */
    private WebViewActivity.SecurityState mSecurityState = WebViewActivity.SecurityState.SECURITY_STATE_NOT_SECURE;

    // A boolean flag for onCreate workaround
    private boolean mKitkatOnCreateWorkaround = false;

    private WebChromeClient m_WebchromeClient;
    //Additional flag required to differentiate between an archived page and a live page.
    private boolean mIsArchivedPage;

    //Used for overScroll tolerance
    private WebViewOverScrollListener mOverScrollListener;
    /**
     * Static, so every instance shares the last ACTION_DOWN position, and getInitMotionValue
     * exposes it without needing an instance.
     */
    private static float sInitialVerticalMotionPoint;
    private float mFinalVerticalMotionPoint;

    private ProgressDialog mProgressDialog;
    private Context mContext;
    /**
     * Read once per view when it is created, so a later flag change does not affect an existing
     * view's dialog handling.
     */
    private final boolean isProgressDialogEnabled = FeatureFlags.isWebViewProgressDialogEnabled();


    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        if(isProgressDialogEnabled) {
            showTunnelProgressDialog();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BaseWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        mContext = context;
        if(isProgressDialogEnabled) {
            showTunnelProgressDialog();
        }
    }

    protected void notifyPageStarted() {
        mIsLoading = true;
    }

    protected void notifyPageFinished() {
        mIsLoading = false;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    protected void saveUrl(String url) {
        mUrl = url;
    }

    protected String getSavedUrl() {
        return mUrl;
    }

    protected void setSecurityState(WebViewActivity.SecurityState state) {
        mSecurityState = state;
    }

    protected WebViewActivity.SecurityState getSecurityState() {
        return mSecurityState;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl){

        // Both the base URL and the history URL must pass the check; if either fails, the data is
        // not loaded and the blocked page is shown instead.
        final Pair<String, Boolean> base_pair = UrlRestriction.rewriteUrlAndCheckAllowed(baseUrl, true, mContext);
        final String rewritten_baseUrl = base_pair.first;

        final Pair<String, Boolean> history_pair = UrlRestriction.rewriteUrlAndCheckAllowed(historyUrl, true, mContext);
        final String rewritten_historyUrl = history_pair.first;

        if(base_pair.second && history_pair.second) {
            super.loadDataWithBaseURL(rewritten_baseUrl, data, mimeType, encoding, rewritten_historyUrl);
        }
        else {
            loadBlockedPage();
        }
    }

    @Override
    public void loadUrl(String originalUrl) {

        final Pair<String, Boolean> url_pair = UrlRestriction.rewriteUrlAndCheckAllowed(originalUrl, true, mContext);
        final String rewritten_url = url_pair.first;

        if(url_pair.second) {
            if(mIsArchivedPage)
                mIsArchivedPage = rewritten_url.startsWith("file:///");
            super.loadUrl(rewritten_url);
        }
        else {
            loadBlockedPage();
        }
    }

    @Override
    public void loadUrl(String originalUrl, Map<String, String> map) {

        final Pair<String, Boolean> url_pair = UrlRestriction.rewriteUrlAndCheckAllowed(originalUrl, true, mContext);
        final String rewritten_url = url_pair.first;

        if(url_pair.second) {
            super.loadUrl(rewritten_url, map);
        }
        else {
            loadBlockedPage();
        }
    }

    @Override
    public void postUrl(String originalUrl, byte[] post) {

        final Pair<String, Boolean> url_pair = UrlRestriction.rewriteUrlAndCheckAllowed(originalUrl, true, mContext);
        final String rewritten_url = url_pair.first;

        if(url_pair.second) {
            super.postUrl(rewritten_url, post);
        }
        else {
            loadBlockedPage();
        }
    }

    @Override
    public void reload() {

        // Only the verdict is used; the rewritten URL is discarded and super.reload reloads the
        // current page unchanged.
        final Pair<String, Boolean> url_pair = UrlRestriction.rewriteUrlAndCheckAllowed(this.getUrl(), false, mContext);

        if(url_pair.second) {
            super.reload();
        }
        else {
            loadBlockedPage();
        }
    }

    /**
     * Keeps a reference to the client set on this web view
     *
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Stores the client after handing it to the parent, so getWebChromeClientInstance returns
        // the last client passed, including null.
        super.setWebChromeClient(client);
        m_WebchromeClient = client;
    }

    /**
     * Returns the client set on this web view
     *
     */
    public WebChromeClient getWebChromeClientInstance() {
        return m_WebchromeClient;
    }

    public void loadBlockedPage() {
        // Goes to super.loadUrl so the blocked page URL is not checked again; the overridden
        // loadUrl would call back here whenever that URL failed the check.
        super.loadUrl(citrix.android.content.Context.getString(this.getContext(), R.string.blocked_page_url));
    }

    public void load(ArchivedPageInfo page) {
        mIsArchivedPage = true;
        // MIME HTML archives are opened from their file path, while others are loaded as
        // webarchive XML data with the page URL as base and no history URL.
        if(page.isMIMEHTMLFormat())
            WebView.loadUrl(BaseWebView.this, "file:///" + page.getArchiveLocation());
        else {
            WebView.loadDataWithBaseURL(BaseWebView.this, page.getUrl(),
                    page.getWebArchiveAsString(),
                    "application/x-webarchive-xml", "UTF-8",null);
        }
    }

    public boolean isLoadingArchivedPage() {
        return mIsArchivedPage;
    }

    public void setLoadingArchivedPage(boolean pageCondition) {
        mIsArchivedPage = pageCondition;
    }

    /*
     * Intercept  Touch Events
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        updateMotionEventY(ev);
        return super.onTouchEvent(ev);
    }

    private void updateMotionEventY(MotionEvent ev) {
        // Uses the id of the pointer at index 0, so the recorded positions follow the first finger
        // in the event.
        int activePointerId = MotionEventCompat.getPointerId(ev, 0);

        final float yFree = Util.getMotionEventY(ev, activePointerId);

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                sInitialVerticalMotionPoint = yFree;
                break;
            case MotionEvent.ACTION_MOVE:
                mFinalVerticalMotionPoint = yFree;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // With -1 stored, isMovingDown returns false for any non-negative final position,
                // so a later top overscroll reaches the listener.
                sInitialVerticalMotionPoint = -1;
                break;
            default:
                //Ignore
                break;
        }
    }

    private boolean isMovingDown() {
        // Screen y grows downward, so this is true when the finger ended above where it started;
        // down at 100 and moved to 250 gives false.
        return sInitialVerticalMotionPoint > mFinalVerticalMotionPoint;
    }

    public static float getInitMotionValue() {
        return sInitialVerticalMotionPoint;
    }

    /**
     * Set a callback listener for overscroll (used for downward page scroll)
     *
     */
    public void setOnOverScrollListener(WebViewOverScrollListener webViewOverScrollListener) {
        mOverScrollListener = webViewOverScrollListener;
    }


    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        // A clamped vertical overscroll with scrollY 0 means the page is already at its top edge;
        // the listener fires only when the finger did not move upward, as traced in isMovingDown.
        if( clampedY && scrollY == 0 && mOverScrollListener != null){
            if(!isMovingDown()) {
                mOverScrollListener.onWebViewOverScroll();
            }
        }

        // The parent runs on every overscroll, whether or not the listener was notified.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void onTunnelEstablished() {
        super.onTunnelEstablished();
        // The tunnel progress dialog is only used when the feature flag is enabled
        if (isProgressDialogEnabled){
            hideTunnelProgressDialog();
        }
    }

    @Override
    public void onFailure() {
        super.onFailure();
        if (isProgressDialogEnabled) {
            hideTunnelProgressDialog();
            // The alert has no title, shows the secure connection failure message and has a single
            // close button that only dismisses it.
            Util.showAlertDialog(mContext, null,
                    citrix.android.content.Context.getString(mContext, R.string.secure_connection_failed), false,
                    citrix.android.content.Context.getString(mContext, R.string.close_dialog_string),
                    (dialog, which) -> dialog.dismiss());
        }
    }

    @Override
    public void onSessionExpired() {
        super.onSessionExpired();
        if(isProgressDialogEnabled){
           hideTunnelProgressDialog();
        }
    }
    /**
     * Hide tunnel progress dialog if it is loaded.
     * */
    public void hideTunnelProgressDialog() {
        // The dialog exists only if showTunnelProgressDialog saw the STARTED state, so it may
        // still be null here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Log.d(TAG,"Closing Tunnel dialog.");
            mProgressDialog.cancel();
        }
    }

    /**
     * Show tunnel progress dialog if the tunnel is being started
     * */
    public void showTunnelProgressDialog() {
        TunnelInitializer.TunnelState tunnelState = getTunnelInitializer().getTunnelState();
        Log.d(TAG,"Current Tunnel State: "+ tunnelState.name());

        // In any other tunnel state nothing is created and any earlier dialog reference is kept.
        if (tunnelState == TunnelInitializer.TunnelState.STARTED ) {
            mProgressDialog = Util.createProgressDialog(mContext,
                    getResources().getString(R.string.tunnel_progress_string),
                    R.style.TunnelProgressDialogTheme,
                    null,
                    false);
            mProgressDialog.show();
        }
    }
}
