/*
 * Process-wide singleton that picks the policy source for the current account and applies its
 * settings. The home page goes into the content provider, bookmarks are handled on a worker
 * thread, URL restriction patterns are updated, passwords are cleared when needed and analytics
 * dimensions are set. A dirty flag, set by PolicyChangeReceiver and cleared when getPolicy finds
 * account info, tells callers that a refetch is due. The static helpers can also be called
 * directly, as the policy classes do with getUICustomization.
 */
package com.pelvaro.browser.policies;

import android.content.ContentResolver;
import android.content.Context;

import com.pelvaro.Log;
import com.pelvaro.browser.Cleanup;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.bookmark.PolicyAsyncUpdaterThread;
import com.pelvaro.browser.homepage.HomePageProviderHelper;
import com.pelvaro.mdx.sdk.AccountInfo;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.util.Util;

import java.util.Locale;

public class PolicyManager {
	private static final String TAG = PolicyManager.class.getName();
	private static PolicyManager mFetchPolicies = null;
	private boolean mbDirty = false;

	private PolicyManager() {

	}

	/**
	 * The instance is created lazily; synchronized so that concurrent first calls share one
	 * object.
	 */
	public synchronized static PolicyManager getInstance() {
		if (mFetchPolicies == null) {
			mFetchPolicies = new PolicyManager();
		}

		return mFetchPolicies;
	}

	IWorxWebPolicy getPolicy(Context ctx) {
		IWorxWebPolicy policy = new DefaultWorxWebPolicy();

		// Without wrapping or managed mode, or when account info is null, the default policy is
		// kept and the dirty flag is left unchanged.
		if (MDXProvider.isThisAppWrapped(ctx) || MdxWorx.isManaged()) {
			AccountInfo accountInfo = MDXProvider.getAccountInfo(ctx);
			if (accountInfo != null) {
				// Any other account type leaves the DefaultWorxWebPolicy in place.
				switch (accountInfo.m_AccountType) {
				case MDM:
					policy = new MDMWorxWebPolicy(ctx);
					break;
				case MDX:
				case MDM_MDX:
					policy = new MDXWorxWebPolicy(ctx);
					break;
				default:
				}
				// Cleared whenever account info exists, even when the default branch kept the
				// default policy.
				mbDirty = false;
			}
		}

		// Settings are applied on every call, including for the default policy, whose null values
		// are passed to each updater.
		updateHomePage(ctx, policy.getHomePage());
		updateBookmark(ctx, policy.getPreloadedBookmarks());
		updateURLRestriction(policy.getURLRestriction(), ctx);
		// workMode is passed as true here, so Cleanup.clearPasswords runs in work mode when
		// caching is disabled.
		updatePasswordCaching(policy.getPasswordCachingEnable(), true, ctx);
		Log.d(TAG, "HomePage: " + policy.getHomePage());
		Log.d(TAG, "URL Restriction: " + policy.getURLRestriction());
		Log.d(TAG, "PreloadedBookmarks: " + policy.getPreloadedBookmarks());
		Log.d(TAG, "UICustomization: " + policy.getUICustomization());
		Log.d(TAG, "Password Caching: " + policy.getPasswordCachingEnable());
		return policy;
	}

	private void updateHomePage(Context ctx, String homePage) {
		ContentResolver resolver = citrix.android.content.Context.getContentResolver(ctx);
		HomePageProviderHelper.updatePolicyHomePage(resolver, homePage);
	}

	public static void updateURLRestriction(String restriction,Context ctx) {
		// parse returns false when an expression is invalid or a parse error occurs; an empty
		// restriction returns true.
		boolean status = UrlRestriction.parse(restriction, ctx);
		if (status == false) {
			Log.d(TAG, "Whitelist/blacklist parsing failed/empty");
		}

		// Custom dimension 13 receives "TRUE" when a non-empty restriction string was supplied and
		// "FALSE" otherwise, whether or not parsing succeeded.
		AnalyticsHelper.updateCustomDimension(ctx, 13,
				String.valueOf(!Util.isNullOrEmptyString(restriction)).toUpperCase(Locale.ENGLISH));
	}

	public static void updateBookmark(Context ctx, String preloadedBookmars) {
		// Bookmarks are processed on a separate thread started here, so this method returns before
		// they are applied.
		PolicyAsyncUpdaterThread bookmarkUpdater = new PolicyAsyncUpdaterThread(ctx, preloadedBookmars);

		bookmarkUpdater.start();
	}

	public static IWorxWebPolicy.UiCustomization getUICustomization(String uiCustomizationStr) {
		// Matching ignores case; null or unrecognised strings, such as "wwux_unknown", keep
		// SHOW_ALL.
		IWorxWebPolicy.UiCustomization uiCustomization = IWorxWebPolicy.UiCustomization.SHOW_ALL;
		if (uiCustomizationStr != null) {
			if ("WWUX_AllControlsVisible".equalsIgnoreCase(uiCustomizationStr)) {
				uiCustomization = IWorxWebPolicy.UiCustomization.SHOW_ALL;
			} else if ("WWUX_HideAddressBar".equalsIgnoreCase(uiCustomizationStr)) {
				uiCustomization = IWorxWebPolicy.UiCustomization.HIDE_ADDRESS;
			} else if ("WWUX_HideAllControls".equalsIgnoreCase(uiCustomizationStr)) {
				uiCustomization = IWorxWebPolicy.UiCustomization.HIDE_ALL;
			} else if ("WWUX_ReadOnlyAddressBar".equalsIgnoreCase(uiCustomizationStr)) {
				uiCustomization = IWorxWebPolicy.UiCustomization.READ_ONLY_ADDRESS_BAR;
			}
		}
		return uiCustomization;
	}

	public void setPolicyDirty(boolean dirty) {
		mbDirty = dirty;
	}

	public boolean isPolicyDirty() {
		return mbDirty;
	}

	public static void updatePasswordCaching(boolean enable, boolean workMode, Context context) {
		if (!enable) {
			Cleanup.clearPasswords(workMode);
		}

		// Custom dimension 14 records the caching flag as "TRUE" or "FALSE".
		AnalyticsHelper.updateCustomDimension(context, 14,
				String.valueOf(enable).toUpperCase(Locale.ENGLISH));
	}
}
