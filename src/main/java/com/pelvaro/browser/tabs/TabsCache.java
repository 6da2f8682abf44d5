/*
 * Keeps one process-wide registry of the WebViews of open tabs, keyed by an integer tab index,
 * plus per-tab mobile/desktop flags, per-tab lists of history URLs made stale by a user-agent
 * switch, and listeners told when a tab's index changes. addWebView hands out increasing indices
 * and records the newest as the last-seen tab. removeWebview destroys a WebView and, if it was the
 * last-seen tab, moves that marker to a neighbouring index. The bulk clear, pause and resume
 * methods apply one WebView operation to every cached tab. toggleUserAgent flips a tab between
 * mobile and desktop agents and records which history URLs need reloading.
 */
package com.pelvaro.browser.tabs;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import citrix.android.webkit.WebSettings;

import com.pelvaro.Log;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TabsCache is a singleton cache of the {@link WebView}s of the currently open browser tabs,
 * keyed by tab index.
 */
public class TabsCache
{
	private static TabsCache sTabsCache = new TabsCache();

	public static TabsCache instance()
	{
		return sTabsCache;
	}

	/**
	 * Created lazily on the first listener registration, so it stays null until then; keyed by the
	 * tab index whose renumbering the listener wants to hear about.
	 */
	private HashMap<Integer,WebViewIdUpdateListener> mWebViewIdUpdateListener;

	private ConcurrentHashMap<Integer, WebView> mWebViewsCached = new ConcurrentHashMap<Integer, WebView>();

	private static final String TAG = TabsCache.class.getName();

	/**
	 * Index the next added tab receives; it only grows until an int overflow turns it negative,
	 * which triggers renumbering in addWebView.
	 */
	private int mNewTabIndex = 0;
	/**
	 * Index of the most recently added or selected tab, or -1 before any tab exists.
	 */
	private int mLastTabIndex = -1;
    /**
     * Per-tab flag for whether the mobile user agent is active; a tab without an entry reads as
     * mobile.
     */
    private SparseBooleanArray mMobileViewCache = new SparseBooleanArray();
    /**
     * Per tab, the history URLs loaded under the previous user agent that have not yet been
     * reloaded.
     */
    private HashMap<Integer, List<String>> mDirtyUrls = new HashMap<Integer, List<String>>();

    public static final String MOBILE_AGENT = "Mobile";

    private TabsCache()
	{
	}
	
	public interface WebViewIdUpdateListener{
		void onWebViewIdUpdated(int newWebViewId);
	}

	public void removeOnIdUpdateListener(int webviewid){
		if(mWebViewIdUpdateListener != null){
			mWebViewIdUpdateListener.remove(webviewid);
		}
	}

	public void setOnWebViewIdUpdatedListener(int webViewId, WebViewIdUpdateListener listener){
		if(mWebViewIdUpdateListener == null){
			mWebViewIdUpdateListener = new HashMap<Integer,WebViewIdUpdateListener>();
		}

		mWebViewIdUpdateListener.put(webViewId, listener);
	}

	public void clearAll()
	{
		for (WebView webView : mWebViewsCached.values())
		{
			cleanup(webView);
		}
		mWebViewsCached.clear();
	}
	
	/**
	 * Wipes a tab's data only while private browsing is on; with it off the loop runs but changes
	 * nothing.
	 */
	public void clearAllData(){
		for(final WebView webView : mWebViewsCached.values()){
			if(WebViewActivity.getBrowserApplication().getPrivateBrowsing()){
            	webView.clearHistory();
            	webView.clearFormData();
            	webView.clearCache(true);
            	webView.clearSslPreferences();
            }
		}
	}
	
	public void clearAllCache(){
		for(WebView webView : mWebViewsCached.values()){
			 webView.clearCache(true);
		}
	}
	
	public void clearAllHistory(){
		for(WebView webview : mWebViewsCached.values()){
			webview.clearHistory();
		}
	}
	
	public void clearAllFormData(){
		for(WebView webview : mWebViewsCached.values()){
			webview.clearFormData();
		}
	}
	
	/**
	 * Order matters: loading is stopped and children detached before destroy(), which must be last
	 * because the WebView cannot be used afterwards. Setting the id to -1 keeps the dead view from
	 * matching any cached index, since indices are never negative.
	 */
	private void cleanup(WebView webView)
	{
		webView.onPause();
		webView.stopLoading();
		citrix.android.webkit.WebView.removeAllViews(webView);

        if(WebViewActivity.getBrowserApplication().getPrivateBrowsing()){
        	webView.clearHistory();
        	webView.clearFormData();
        	webView.clearCache(true);
        	webView.clearSslPreferences();
        }

		webView.setId(-1);
		webView.destroy();
	}
	
	public void pauseWebView(){
		Log.d(TAG, "Pausing webview");
		for(WebView webview : mWebViewsCached.values()){
			webview.onPause();
		}
	}
	
	/**
	 * Returns how many tabs remain, unchanged if the id is not cached; callers treat zero as "no
	 * tabs left".
	 */
	public int removeWebview(int webviewId){
		
		WebView wv = mWebViewsCached.get(webviewId);
		if ( wv == null) {
			return mWebViewsCached.size();
		}
		
		cleanup(wv);
		synchronized (this) {
			mWebViewsCached.remove(webviewId);
			if(mLastTabIndex == webviewId){
				updateLastIndex();
			}
		}
				
		return mWebViewsCached.size();
	}

	/**
	 * Moves mLastTabIndex to the largest remaining index below it, or to the largest index overall
	 * if none is lower. Example: remaining [1,3,7], last 5: mid 1 gives 3<5 so low=1; next mid 1
	 * equals low and 7 is not below 5, so it stops and picks 3. Remaining [7,9], last 5: high
	 * drops to -1, 7 is not below 5, so 9 is chosen.
	 */
	public void updateLastIndex(){
		List<Integer> webviewIds = new ArrayList<Integer>(mWebViewsCached.keySet());
		if(webviewIds.size() > 0){
			//we need to update the index lastly seen
			Collections.sort(webviewIds);
			int low = 0;
			int high = webviewIds.size() - 1;
			while(low < high){
				int mid = (low + high) / 2;
				if (webviewIds.get(mid) < mLastTabIndex) {
	                if (mid == low) {
	                	if(webviewIds.get(mid+1) < mLastTabIndex){
	                		low = high;
	                	}
	                    break;
	                }						
					low = mid;
				} else {
					high = mid-1;
				}
			}

			if(webviewIds.get(low) < mLastTabIndex){
				mLastTabIndex = webviewIds.get(low);
			} else{
				mLastTabIndex = webviewIds.get(webviewIds.size()-1);
			}

		}		
	}	
	
	public synchronized int addWebView(WebView webView)
	{
        // After overflow the counter is negative, so existing tabs are packed into 0..n-1 before
        // this tab takes index n.
        if(mNewTabIndex < 0){
			resetWebViewIndexes();
		}
		mWebViewsCached.put(mNewTabIndex, webView);
        mMobileViewCache.put(mNewTabIndex, true);
		mLastTabIndex = mNewTabIndex;
		return mNewTabIndex++; 
	}

    /**
     * Renumbers tabs in ascending order of their old index (old 4, 9, 12 become 0, 1, 2), updates
     * each WebView id, rebuilds mobile flags from each tab's current user-agent string and
     * notifies the listener registered under the old index.
     */
    private void resetWebViewIndexes(){
    	//reset all tabs and update the tab contents with the indices
    	ConcurrentHashMap<Integer, WebView> webViewsCacheTmp = new ConcurrentHashMap<Integer, WebView>();
        SparseBooleanArray mobileViewCacheTmp = new SparseBooleanArray();
        List<Integer> webviewIds = new ArrayList<Integer>(mWebViewsCached.keySet());
    	Collections.sort(webviewIds);
    	int index = 0;
    	for(int oldIndex : webviewIds){
    		WebView wv = mWebViewsCached.get(oldIndex);
            webViewsCacheTmp.put(index, wv);
			wv.setId(index);
            mobileViewCacheTmp.put(index, wv.getSettings().getUserAgentString().contains(MOBILE_AGENT));
            WebViewIdUpdateListener listener  = mWebViewIdUpdateListener.get(oldIndex);
    		if(listener != null){
    			listener.onWebViewIdUpdated(index);
    		}
    		index++;
    	}
    	mWebViewsCached = webViewsCacheTmp;
        mMobileViewCache = mobileViewCacheTmp;

		
		TabBarTablet.updateTabIndexes();
		mNewTabIndex = mWebViewsCached.size();
    }

	public synchronized int getLastIndex()
	{
		return mLastTabIndex;
	}
	
	public void resumeWebView(){
		for(WebView webview : mWebViewsCached.values()){
			webview.onResume();
		}
	}
	
	/**
	 * The argument is passed straight through, so true enables DOM storage and false disables it.
	 */
	public void disableHtml5LocalStorage(boolean enableLocalStorage){
		for(WebView webview : mWebViewsCached.values()){
			webview.getSettings().setDomStorageEnabled(enableLocalStorage);
		}		
	}
	
	public WebView getCachedWebView(int webViewId)
	{
		return mWebViewsCached.get(webViewId);
	}

	public int getTabCount(){
		return mWebViewsCached.size();
	}

	/**
	 * Returns a copy, so callers can iterate while tabs are added or removed.
	 */
	public Collection<WebView> getCachedWebViews(){
		return new ArrayList<WebView>(mWebViewsCached.values());
	}

	/**
	 * Binary-searches the sorted indices for the first one not below webViewIndex. If that index
	 * is strictly greater it is returned, otherwise the last-seen index. Example: indices [2,4,6]:
	 * an argument of 3 gives 4, while 4 or 7 give mLastTabIndex.
	 */
	public int getReplaceableIndex(int webViewIndex){
			
		List<Integer> webviewIds = new ArrayList<Integer>(mWebViewsCached.keySet());
		Collections.sort(webviewIds);

		int low = 0;
		int high = webviewIds.size() - 1;
		while(low != high){
			int mid = (low + high) / 2;
			if (webviewIds.get(mid) < webViewIndex) {
                low = mid + 1;
			} else {
				high = mid;
			}
		}
		
		if(webviewIds.get(low) > webViewIndex){
			return webviewIds.get(low);
		}

		return mLastTabIndex;
	}

	public boolean isMobileSiteLoadedInTab(WebView wv) {
		if (wv == null) {
			return true;
		}
		return mMobileViewCache.get(wv.getId(), true);
	}

	/**
	 * Flips the tab's mode, sets the matching agent string both through MDXProvider and on the
	 * tab's settings, and snapshots its history as stale so older entries can be reloaded under
	 * the new agent.
	 */
	void toggleUserAgent(Context ctx, WebView wv) {
		boolean newMobileViewValue = !isMobileSiteLoadedInTab(wv);
		String newUserAgent = Util.getUserAgentString(newMobileViewValue);
		MDXProvider.setUserAgent(ctx, null, newUserAgent);
		mMobileViewCache.put(wv.getId(), newMobileViewValue);
		markHistoryDirtyForTab(wv);
		android.webkit.WebSettings settings = wv.getSettings();
        WebSettings.setUserAgentString(settings, newUserAgent);
		AnalyticsHelper.sendEvent("WebViewEvents", "ViewModeToggled", (newMobileViewValue ? "Toggled to Mobile View" : "Toggled to Desktop View"), -1, ctx);

	}

	/**
	 * List.remove(Object) drops only the first entry equal to the current URL, so a repeated URL
	 * stays marked. With fewer than two history entries the stored list for the tab is left as it
	 * was.
	 */
	void markHistoryDirtyForTab(WebView wv) {
		WebBackForwardList history = wv.copyBackForwardList();
		int tabIndex = wv.getId();
		int size = history.getSize();
		if (size < 2) {
			return;
		}
		List<String> historyUrls = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			historyUrls.add(history.getItemAtIndex(i).getUrl());
		}

		String currentUrl = history.getCurrentItem().getUrl();

		historyUrls.remove(currentUrl);
		mDirtyUrls.put(tabIndex, historyUrls);
	}

	public boolean isTabDirty(WebView wv) {
		if (mDirtyUrls != null) {
			List<String> historyUrls = mDirtyUrls.get(wv.getId());
			return ((historyUrls == null || historyUrls.isEmpty())) ? false : true ;
		} else {
			return false;
		}
	}

	/**
	 * Consumes the mark: a matching URL is removed, so a second call for the same URL returns
	 * false unless it appeared twice.
	 */
	public boolean isUrlDirty(WebView wv, String url){
			if(isTabDirty(wv)) {
				List<String> list = mDirtyUrls.get(wv.getId());
				if (list.contains(url)) {
					list.remove(url);
					return true;
				}
			}
		return false;
	}

    /**
     * Reloads only when a URL is loaded, so a blank tab just switches agents.
     */
    public void toggleUserAgentForCurrentTab(Context context, WebView currentWebView){
        if(currentWebView != null) {
			toggleUserAgent(context, currentWebView);
			if (currentWebView.getUrl() != null && !currentWebView.getUrl().isEmpty()) {
				citrix.android.webkit.WebView.reload(currentWebView);
			}
		}else{
            Log.d(TAG,"Null webview received to toggle user agent!");
        }
    }


}
