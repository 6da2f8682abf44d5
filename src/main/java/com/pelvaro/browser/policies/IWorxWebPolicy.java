/*
 * Contract for the browser's policy sources, each supplying URL restriction, home page, bookmarks,
 * UI mode, password caching and account type.
 */
package com.pelvaro.browser.policies;

import com.pelvaro.mdx.sdk.AccountInfo;

/**
 * Interface for device policy
 */
public interface IWorxWebPolicy {

	public enum UiCustomization {
		SHOW_ALL, HIDE_ALL, HIDE_ADDRESS, READ_ONLY_ADDRESS_BAR,
	}

	String getURLRestriction();

	String getHomePage();

	String getPreloadedBookmarks();

	UiCustomization getUICustomization();

	boolean getPasswordCachingEnable();

	AccountInfo.ACCOUNT_TYPE getAccountType();

}
