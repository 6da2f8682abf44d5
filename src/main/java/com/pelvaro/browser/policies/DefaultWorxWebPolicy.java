/*
 * Fallback policy for when the app is neither wrapped nor managed, or when the account type
 * matches no other policy. It has no URL restriction, home page or bookmarks, shows all UI, turns
 * password caching off and reports an Unknown account.
 */
package com.pelvaro.browser.policies;

import com.pelvaro.mdx.sdk.AccountInfo;

public class DefaultWorxWebPolicy implements IWorxWebPolicy {

    public DefaultWorxWebPolicy() {
    }

    @Override
    public String getURLRestriction() {
        return null;
    }

    @Override
    public String getHomePage() {
        return null;
    }

    @Override
    public String getPreloadedBookmarks() {
        return null;
    }

    @Override
    public UiCustomization getUICustomization() {
        return UiCustomization.SHOW_ALL;
    }

    @Override
    public boolean getPasswordCachingEnable() {
        return false;
    }

    @Override
    public AccountInfo.ACCOUNT_TYPE getAccountType() {
        return AccountInfo.ACCOUNT_TYPE.Unknown;
    }


}
