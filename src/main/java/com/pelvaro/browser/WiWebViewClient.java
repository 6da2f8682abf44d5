/*
 * Web view client for the browser activity that checks each page against URL restrictions both
 * when it starts and when it finishes. Allowed pages update the URL bar, progress bar, tab title,
 * navigation buttons, menu and security state. Blocked pages are stopped and replaced by the
 * blocked page. After a finish, a no-cache mode on the activity's main web view is reset to the
 * default.
 */
package com.pelvaro.browser;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import citrix.android.app.Activity;

import com.pelvaro.Log;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.tabs.TabBarTablet;
import com.pelvaro.util.Util;

public class WiWebViewClient extends WebViewClientBase
{
    static final String TAG = "WebViewActivity";
    private WebViewActivity mActivity;

    public WiWebViewClient(WebViewActivity activity){
        super(activity);
        mActivity = activity;
    }

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

	    // The rewrite returns the URL to use and whether it is allowed; the rewritten URL, not the
	    // original, reaches super and the UI.
	    Pair<String,Boolean> urlAllowedPair = UrlRestriction.rewriteUrlAndCheckAllowed(url, true, this.mActivity);
		url = urlAllowedPair.first;
		super.onPageStarted(view, url, favicon);

		if (view instanceof BaseWebView) {
			if (urlAllowedPair.second) {
                ((BaseWebView) view).notifyPageStarted();

                // A view with no parent is not in the layout, so the URL bar and progress bar are
                // left alone.
                if(view.getParent() != null) {
                    WebViewActivity.setUrlText(url, (BaseWebView) view);
                    mActivity.updateRefreshButton(view);
                    mActivity.progressHorizontal.setVisibility(View.VISIBLE);
                }

                if (mActivity.m_bTablet) {
                    TabBarTablet.updateTitle(view.getId(), Activity.getString(mActivity, R.string.strLoading), view.getVisibility() == View.VISIBLE);
                }
                else {
                    mActivity.invalidateOptionsMenu();
                }

                mActivity.updateNavigationButtonsTab(view);
                updateSecurityState(view, url);
            } else {
		        //The page should not be loaded. Stop and display the Blocked page
                view.stopLoading();
                ((BaseWebView) view).loadBlockedPage();
            }
		}
        mActivity.invalidateOptionsMenu();
	}

    /**
     * Plain HTTP always marks the view not secure. HTTPS only upgrades a not-secure state to
     * secure and leaves any other state as it is. Other schemes change nothing.
     */
    private void updateSecurityState(WebView view, String url) {
        if (URLUtil.isHttpUrl(url)) {
            BaseWebView baseView = (BaseWebView)view;
            baseView.setSecurityState(WebViewActivity.SecurityState.SECURITY_STATE_NOT_SECURE);
        } else if (URLUtil.isHttpsUrl(url)) {
            BaseWebView baseView = (BaseWebView)view;
            if (baseView.getSecurityState() == WebViewActivity.SecurityState.SECURITY_STATE_NOT_SECURE) {
                baseView.setSecurityState(WebViewActivity.SecurityState.SECURITY_STATE_SECURE);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPageFinished(WebView view, String url) {
        // Hiding the pull-to-refresh progress comes first, before the early return below. That
        // return, for a view with id -1 or a ctx-scheme URL, also skips the restriction check and
        // the cache-mode reset.
        mActivity.hidePullToRefreshProgress();
        super.onPageFinished(view, url);

        //It may be possible that activity/view got destroyed by this time, so just log it and return
        if (view.getId() == -1 || Util.isCtxScheme(url))
        {
            Log.d(TAG, "onPageFinished being called on a destroyed Webview or on a ctx scheme");
            return;
        }

        Pair<String,Boolean> urlAllowedPair = UrlRestriction.rewriteUrlAndCheckAllowed(url, false, this.mActivity);
        url = urlAllowedPair.first;
        if (urlAllowedPair.second) {
            mActivity.syncCookieManager();
            updateSecurityState(view, url);
            ((BaseWebView) view).notifyPageFinished();
            mActivity.updateNavigationButtonsTab(view);

            if (mActivity.m_bTablet)
            {
                // The tab title is updated here only when the page has no title. It falls back to
                // a title derived from the URL, and then to the URL itself.
                String title = view.getTitle();
                if(title == null || title.isEmpty()) {
                    title = Util.getTitleFromUrl(url);
                    if(title == null)
                        title = url;

                    TabBarTablet.updateTitle(view.getId(), title, view.getVisibility() == View.VISIBLE);
                }
            }

            if(view.getParent() != null) {
                mActivity.updateRefreshButton(view);
                mActivity.progressHorizontal.setVisibility(View.GONE);
                // The URL bar, favicon and lock are refreshed only while the user is not editing
                // the URL field, so typed text is kept.
                if (!WebViewActivity.sUrlText.hasFocus()) {
                    mActivity.updateFaviconAndLock(view);
                    WebViewActivity.setUrlText(url, (BaseWebView) view);
                    mActivity.updateTextActionIcon(url, true);
                }

                mActivity.invalidateOptionsMenu();
            }
        } else {
            //The page should not be loaded. Stop and display the Blocked page
            view.stopLoading();
            if (view instanceof BaseWebView) {
                ((BaseWebView) view).loadBlockedPage();
            }
        }

        // This reset applies to the activity's main web view, whichever view finished, and it runs
        // for blocked pages too.
        if (mActivity.m_webView.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE) {
            mActivity.m_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

}
