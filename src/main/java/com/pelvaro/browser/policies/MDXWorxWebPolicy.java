/*
 * Policy source backed by an MDXPolicy. It reads the same string keys as the MDM variant, adds a
 * boolean password caching setting and reports the MDX account type.
 */
package com.pelvaro.browser.policies;

import android.content.Context;

import com.pelvaro.mdx.sdk.AccountInfo;
import com.pelvaro.mdx.sdk.MDXPolicy;

public class MDXWorxWebPolicy implements IWorxWebPolicy {

    private MDXPolicy mdxPolicy;

    public MDXWorxWebPolicy(Context context) {
        mdxPolicy = new MDXPolicy(context);
    }

    @Override
    public String getURLRestriction() {
        return mdxPolicy.getString("WorxWebURLRestrictions");
    }

    @Override
    public String getHomePage() {
        return mdxPolicy.getString("WorxWebHomePageURL");
    }

    @Override
    public String getPreloadedBookmarks() {
        return mdxPolicy.getString("WorxWebPreloadBookmarks");
    }

    @Override
    public UiCustomization getUICustomization() {
        // Unrecognised or null strings map to SHOW_ALL.
        return PolicyManager.getUICustomization(mdxPolicy.getString("WorxWebUICustomization"));
    }

    @Override
    public boolean getPasswordCachingEnable() {
        // When this is false, PolicyManager.updatePasswordCaching clears stored passwords.
        return mdxPolicy.getBoolean("WorxWebEnableWebPasswordCaching");
    }

    @Override
    public AccountInfo.ACCOUNT_TYPE getAccountType() {
        return AccountInfo.ACCOUNT_TYPE.MDX;
    }

}
