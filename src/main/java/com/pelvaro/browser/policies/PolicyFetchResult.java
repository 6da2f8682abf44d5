/*
 * Holder that carries the policy and home page info from PolicyFetchTask's background work to its
 * callback.
 */
package com.pelvaro.browser.policies;

import com.pelvaro.browser.homepage.HomePageInfo;

public class PolicyFetchResult {
	private IWorxWebPolicy mPolicy;
	private HomePageInfo mHomePageInfo;

	public PolicyFetchResult(IWorxWebPolicy policy,HomePageInfo homePageInfo){
		mPolicy = policy;
		mHomePageInfo = homePageInfo;
	}

	public IWorxWebPolicy getPolicy() { return mPolicy; }
	public HomePageInfo getHomePageInfo() { return mHomePageInfo; }
}
