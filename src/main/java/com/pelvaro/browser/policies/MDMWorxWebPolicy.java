/*
 * Policy source that reads browser settings as strings from an MDMPolicy built on the given
 * context. It converts the UI setting through PolicyManager and reports the MDM account type.
 */
package com.pelvaro.browser.policies;

import android.content.Context;

import com.pelvaro.mdx.sdk.AccountInfo;
import com.pelvaro.mdx.sdk.MDMPolicy;

public class MDMWorxWebPolicy implements IWorxWebPolicy {

    private MDMPolicy mMDMPolicy;

    public MDMWorxWebPolicy(Context context) {
        mMDMPolicy = new MDMPolicy(context);
    }

    @Override
    public String getURLRestriction() {
        return mMDMPolicy.getString("WorxWebURLRestrictions");
    }

    @Override
    public String getHomePage() {
        return mMDMPolicy.getString("WorxWebHomePageURL");
    }

    @Override
    public String getPreloadedBookmarks() {
        return mMDMPolicy.getString("WorxWebPreloadBookmarks");
    }

    @Override
    public UiCustomization getUICustomization() {
        // Unknown or missing values fall back to SHOW_ALL inside PolicyManager.getUICustomization.
        return PolicyManager.getUICustomization(mMDMPolicy.getString("WorxWebUICustomization"));
    }

    @Override
    public boolean getPasswordCachingEnable() {
        // Password caching is not read from this source, and returning false makes PolicyManager
        // clear saved passwords.
        return false;
    }

    @Override
    public AccountInfo.ACCOUNT_TYPE getAccountType() {
        return AccountInfo.ACCOUNT_TYPE.MDM;
    }

}
