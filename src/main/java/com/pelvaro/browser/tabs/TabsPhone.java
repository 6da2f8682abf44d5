/*
 * Shows each open tab from TabsCache as a card with favicon, title, close button and a bitmap
 * snapshot of the page, and hands the user's choice back to the caller through the activity
 * result. In portrait the cards sit in a vertical scroll list with the menu on a bottom toolbar;
 * in landscape they scroll horizontally and the menu goes in the action bar.
 * initBasedOnConfiguration must run before displayOpenTabs because it picks the scroll container
 * and the capture size that rendering and capture() use. Tapping a snapshot returns RESULT_OK with
 * RestoreTab and TabIndex, the new-tab item returns NewTab with an empty URL, and back returns
 * RESULT_CANCELED. Closing a card removes the tab from TabsCache and redraws, finishing once no
 * tabs remain.
 */
package com.pelvaro.browser.tabs;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import citrix.android.app.Activity;

import com.pelvaro.browser.BaseActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.WebViewCommon;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.common.util.RtlUtil;
import com.pelvaro.util.DrawableUtils;
import com.pelvaro.util.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class TabsPhone extends BaseActivity
{
	private FrameLayout mFrameLayout;
	private ScrollView m_verticalScrollView;
	private HorizontalScrollView m_horizontalScrollView;
	private LinearLayout m_linearLayout;
	private ViewGroup m_viewGroup;
	private Toolbar mTopToolbar;
	private Toolbar mBottomToolbar;

	/**
	 * Maps each tab's WebView to its card; its size is compared with the cache's tab count to spot
	 * tabs changed elsewhere.
	 */
	private HashMap<WebView, ThumbnailContents> m_ThumnailMap;
	private int mCaptureWidth;
	private int mCaptureHeight;
	/**
	 * Shared light-gray paint for the one-pixel thumbnail border.
	 */
	private static Paint sAlphaPaint = new Paint();
	private static int sBorderColor = Color.LTGRAY;

	/**
	 * Holds the inflated views of one tab card so listeners and layout code can reach them without
	 * repeated lookups.
	 */
	private class ThumbnailContents
	{
		View m_rowView;
		FrameLayout m_Content;
		ImageView m_Close;
		TextView m_tabTitle;
		ImageView m_tabThumbnail;
		LinearLayout m_TitleBar;

		ThumbnailContents()
		{
			m_rowView = getLayoutInflater().inflate(R.layout.opentabs, null);
			m_Content = (FrameLayout) citrix.android.view.View.findViewById(m_rowView, R.id.main);
			m_Content.setBackgroundDrawable(new ColorDrawable(Activity.getResources(TabsPhone.this).getColor(android.R.color.white)));
			m_Close   = (ImageButton) m_Content.findViewById(R.id.closetab);
			m_Close.setEnabled(true);
			m_tabTitle	    = (TextView) m_Content.findViewById(R.id.title);
			m_tabThumbnail  = (ImageView) m_Content.findViewById(R.id.tab_view);
			m_TitleBar = (LinearLayout) m_Content.findViewById(R.id.titlebar);
			m_tabTitle.setTextAlignment(5);
		}
		
		/**
		 * Both clickable views carry the tab index as their view id, which is how their click
		 * listeners learn which tab was tapped.
		 */
		void setId(int id){
			m_Close.setId(id);
			m_tabThumbnail.setId(id);
		}

	}
	
	static {
		sAlphaPaint.setColor(sBorderColor);
	}

	@Override
	protected void ctx_onCreate(Bundle savedInstanceState)
	{
		super.ctx_onCreate(savedInstanceState);
		m_linearLayout = new LinearLayout(this);
		m_verticalScrollView = new ScrollView(this);
		m_horizontalScrollView = new HorizontalScrollView(this);
		m_ThumnailMap = new LinkedHashMap<WebView, ThumbnailContents>(10);
		initBasedOnConfiguration(Activity.getResources(this).getConfiguration());

		displayOpenTabs();
	}


	/**
	 * Rebuilds the whole screen: setContentView inflates a fresh layout, so toolbars are new each
	 * time and the portrait menu is inflated only once per toolbar. Cards are added in the
	 * iteration order of getCachedWebViews.
	 */
	void displayOpenTabs()
	{
		setContentView(R.layout.tabs_layout);
		mFrameLayout = (FrameLayout) findViewById(R.id.openTabsView);
		mTopToolbar = findViewById(R.id.top_toolbar);
		mBottomToolbar = findViewById(R.id.bottom_toolbar);
		setSupportActionBar(mTopToolbar);
		m_ThumnailMap.clear();
		Vector<WebView> tabs = new Vector<WebView>(TabsCache.instance().getCachedWebViews());

		citrix.android.view.ViewGroup.removeAllViews(m_viewGroup);
		m_linearLayout.removeAllViews();

		renderViewThumbnailsIntoMap(tabs);
				
		for (WebView webview : tabs)
		{
			ThumbnailContents content = m_ThumnailMap.get(webview);
			if(content != null){
				content.setId(webview.getId());
				m_linearLayout.addView(content.m_Content);
			}
		}
		citrix.android.view.ViewGroup.addView(m_viewGroup,m_linearLayout);
		// The scroll container is reused across rebuilds and may still belong to the previous
		// layout's frame; a view can have only one parent, so it is detached first.
		if(m_viewGroup.getParent() != null){
			citrix.android.view.ViewGroup.removeView((ViewGroup)m_viewGroup.getParent(),m_viewGroup);
		}
		mFrameLayout.addView(m_viewGroup);
		WebViewCommon.drawActionBarTitle(this, R.string.strTabs, true);
		if(Activity.getResources(this).getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mBottomToolbar.inflateMenu(R.menu.tabsmenu);
			WebViewCommon.setMenuItemsAtEqualDistanceInToolbar(mBottomToolbar);
			mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
		}else{
			mBottomToolbar.setVisibility(View.GONE);
		}
	}

	@Override
	public void ctx_onBackPressed(){
		setResult(RESULT_CANCELED);
		super.ctx_onBackPressed();
		finish();
	}

	/**
	 * Portrait cards fill the screen width less the side margins, e.g. 1080 px screen with 16 px
	 * margins each side gives 1048 px; landscape uses a fixed thumbnail width. Height is fixed in
	 * both.
	 */
	private void initBasedOnConfiguration(Configuration config){
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
		 {
			m_viewGroup = m_verticalScrollView;
			m_linearLayout.setOrientation(LinearLayout.VERTICAL);
			mCaptureWidth = Util.getScreenWidth(this)
					- (Activity.getResources(this).getDimensionPixelSize(R.dimen.tab_thumbnail_left_margin)
					+ Activity.getResources(this).getDimensionPixelSize(R.dimen.tab_thumbnail_right_margin));
		 }
		 else
		 {
			 m_viewGroup = m_horizontalScrollView;
			 m_linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			 mCaptureWidth = Activity.getResources(this).getDimensionPixelSize(R.dimen.tab_thumbnail_width);
		 }
		 mCaptureHeight = Activity.getResources(this).getDimensionPixelSize(R.dimen.tab_thumbnail_height);

	}

	/**
	 * Swaps between vertical and horizontal containers, so the old one is emptied before
	 * rebuilding with the new sizes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		citrix.android.view.ViewGroup.removeAllViews(m_viewGroup);
		initBasedOnConfiguration(newConfig);
		displayOpenTabs();
	}


	/**
	 * Builds a new card for every tab, attaching close and open listeners, title with favicon on
	 * the reading-start side, and a fresh snapshot.
	 */
	private void renderViewThumbnailsIntoMap(List<WebView> tabs)
	{
		m_ThumnailMap.clear();
		int leftMargin = Activity.getResources(this).getDimensionPixelSize(R.dimen.tab_thumbnail_left_margin);
		int rightMargin = Activity.getResources(this).getDimensionPixelSize(R.dimen.tab_thumbnail_right_margin);
		int bottomMargin = Activity.getResources(this).getDimensionPixelSize(R.dimen.tab_thumbnail_bottom_margin);
		final int height = Activity.getResources(this).getDimensionPixelSize(R.dimen.nav_tab_titleheight);
		final FrameLayout.LayoutParams barLayoutParams = new FrameLayout.LayoutParams(mCaptureWidth, height);
		barLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(leftMargin, 0, rightMargin, bottomMargin);
		layoutParams.gravity = Gravity.CENTER;
		for (WebView webView : tabs)
		{
			ThumbnailContents tc = new ThumbnailContents();

			tc.m_Close.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int id = v.getId();
					
					AnalyticsHelper.sendEvent("TabsScreenEvents", "CloseTab", null, -1, Activity.getApplicationContext(TabsPhone.this));

					// A count mismatch means tabs changed outside this screen and the id may be
					// stale, so the list is just redrawn instead of closing anything.
					if (TabsCache.instance().getTabCount() != m_ThumnailMap.size())
					{
						displayOpenTabs();
					} else {
						// closed by X icon
						m_ThumnailMap.remove(TabsCache.instance().getCachedWebView(id));

						// Zero remaining tabs means nothing is left to show, so the screen closes.
						if ((TabsCache.instance().removeWebview(id) == 0))
						{
							// no more tabs. Let us go back to the browser directly.
							finish();
						} else {
							displayOpenTabs();
						}
					}
					invalidateOptionsMenu();
				}

			});

			String	title = webView.getTitle();
			if (Util.isNullOrEmptyString(title))
			{
				title = Activity.getString(this, R.string.untitled);
			}
			
			Bitmap webViewFavicon = webView.getFavicon();
			Drawable faviconDrawable = DrawableUtils.getDrawable(Activity.getApplicationContext(this),
											   webViewFavicon, 32, 32);
			
			if(!RtlUtil.isRTL()){
				tc.m_tabTitle.setCompoundDrawablesWithIntrinsicBounds(faviconDrawable,  null, null, null);
			}else{
				tc.m_tabTitle.setCompoundDrawablesWithIntrinsicBounds(null,  null, faviconDrawable, null);
			}
					
					
			tc.m_tabTitle.setText(title);
			tc.m_TitleBar.setLayoutParams(barLayoutParams);
			tc.m_tabThumbnail.setImageBitmap(capture(webView));
			final TabsPhone activity = this;
			tc.m_tabThumbnail.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int id = v.getId();
					
 					 Intent createTab = citrix.android.content.Intent.createObject(activity, WebViewActivity.class);
 					 citrix.android.content.Intent.putExtra(createTab, "RestoreTab", true);
					 citrix.android.content.Intent.putExtra(createTab, "TabIndex", id);
					 citrix.android.content.Intent.setFlags(createTab, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
 					 TabsPhone.this.setResult(RESULT_OK, createTab);
 					 finish();														
				}
			});
			
			tc.m_Content.setLayoutParams(layoutParams);

			m_ThumnailMap.put(webView, tc);
		}

	}
	
	/**
	 * Landscape has no bottom toolbar, so only then does the menu go in the action bar.
	 */
	@Override
	public boolean ctx_onCreateOptionsMenu(Menu menu)
	{
		if(Activity.getResources(this).getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getMenuInflater().inflate(R.menu.tabsmenu, menu);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = false;
		switch (item.getItemId())
		{
		case R.id.menuItemNewTab:
			AnalyticsHelper.sendEvent("TabsScreenEvents", "NewTab", null, -1, this);
			res = true;

			// New tabs are capped at ten; the item still counts as handled when the toast is
			// shown.
			if (10 <= TabsCache.instance().getTabCount())
			{
				UserAlert.showToast(this, R.string.max_tab_limit);
				break;
			}
			Intent createTab = citrix.android.content.Intent.createObject(this, WebViewActivity.class);
			citrix.android.content.Intent.putExtra(createTab, "NewTab", true);
			citrix.android.content.Intent.putExtra(createTab, "URL", "");
			citrix.android.content.Intent.setFlags(createTab, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			setResult(RESULT_OK, createTab);
			finish();

			break;
		// Goes through back handling, so the result is RESULT_CANCELED.
		case R.id.menuItemView:
			onBackPressed();
			res = true;
			break;
		default:
			res = false;
		}

		return res;
	}
	
	/**
	 * Draws the WebView's visible area into a white RGB_565 bitmap. Translating by the negative
	 * scroll then scaling around the scroll point maps the visible top-left to the bitmap origin,
	 * shrunk by captureWidth / viewWidth, e.g. 1048 / 1080 ≈ 0.97. Content below captureHeight is
	 * cropped.
	 */
	protected Bitmap capture(WebView webview)
	{
		Bitmap bm = Bitmap.createBitmap(mCaptureWidth, mCaptureHeight, Bitmap.Config.RGB_565);
		bm.eraseColor(0xFFFFFFFF);
		Canvas canvas = new Canvas(bm);

		// Offset the canvas by the view's scroll position
		final int scrollX = webview.getScrollX();
		final int scrollY = webview.getScrollY();

		final int saveCount = canvas.save();
		canvas.translate(-scrollX, -scrollY);
		final float scale = (float) mCaptureWidth / webview.getWidth();
		canvas.scale(scale, scale, scrollX, scrollY);

		webview.draw(canvas);
		// The transform is undone before the border so it is drawn in bitmap coordinates, not
		// shifted by scroll or scale.
		canvas.restoreToCount(saveCount);

		// draw a one-pixel gray border around the thumbnail
		canvas.drawRect(0, 0, 1, bm.getHeight(), sAlphaPaint);
		canvas.drawRect(bm.getWidth() - 1, 0, bm.getWidth(), bm .getHeight(), sAlphaPaint);
		canvas.drawRect(0, 0, bm.getWidth(), 1, sAlphaPaint);
		canvas.drawRect(0, bm.getHeight() - 1, bm.getWidth(), bm.getHeight(), sAlphaPaint);
		
		return bm;
	}

}
