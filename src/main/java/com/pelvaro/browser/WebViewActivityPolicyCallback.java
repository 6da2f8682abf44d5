/*
 * Applies fetched policies to the browser activity. It clears the fetching flag and copies the
 * account type, home page and password-caching settings. It then builds the UI unless the activity
 * is finishing, starts loader 101 and registers a policy-change messenger once. Last, it reports
 * the home page as an analytics custom dimension.
 */
package com.pelvaro.browser;

import android.os.Messenger;

import com.pelvaro.browser.homepage.HomePageInfo;
import com.pelvaro.browser.policies.IWorxWebPolicy;
import com.pelvaro.browser.policies.PolicyFetchTask;

class WebViewActivityPolicyCallback implements PolicyFetchTask.IPolicyFetchCallback
{
    final WebViewActivity activity;

    WebViewActivityPolicyCallback(WebViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onPolicyFetched(IWorxWebPolicy policy, HomePageInfo homePageInfo) {
        this.activity.mFetchingPolicies = false;
        this.activity.mAccountType = policy.getAccountType();
        this.activity.mHomePageInfo = homePageInfo;
        this.activity.mPasswordCachingEnabled = policy.getPasswordCachingEnable();
        if (!this.activity.isFinishing()) {
            this.activity.initializeUi(policy);
        }
        this.activity.getLoaderManager().initLoader(101, null, activity.mLoaderCallback);
        // The messenger is created only on the first fetch, so later fetches reuse the handler
        // that is already registered.
        if (this.activity.mMessenger == null) {
            this.activity.mMessenger = new Messenger(new WebViewActivity.PolicyChangeHandler((WebViewActivity) this.activity.mActivity));
            this.activity.setPolicyChangeMessenger(this.activity.mMessenger);
        }

        this.activity.sendHomePageInfoAsCustomDimension(homePageInfo);
    }
}
