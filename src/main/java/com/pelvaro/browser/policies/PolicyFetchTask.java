/*
 * Background task that resolves the active policy through PolicyManager and reads the home page
 * from the content provider. It then hands both to the callback once the work is done.
 */
package com.pelvaro.browser.policies;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.browser.homepage.HomePageInfo;
import com.pelvaro.browser.homepage.HomePageProviderHelper;

public class PolicyFetchTask extends AsyncTask<Context, Void, PolicyFetchResult> {

	private IPolicyFetchCallback m_callback = null;

	public interface IPolicyFetchCallback {
		void onPolicyFetched(IWorxWebPolicy policy, HomePageInfo info);
	}

	public PolicyFetchTask(IPolicyFetchCallback callback) {
		m_callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * We pick the policy fetcher and fetch the default home page
	 */
	@Override
	protected PolicyFetchResult doInBackground(Context... params) {
		// The task must be executed with a Context as its first argument; any further arguments
		// are ignored.
		Context ctx = params[0];

		// getPolicy also applies home page, bookmarks, restrictions and password caching, so that
		// work runs off the UI thread here.
		IWorxWebPolicy policy = PolicyManager.getInstance().getPolicy(ctx);
		HomePageInfo homepageInfo = HomePageProviderHelper.getHomePage(citrix.android.content.Context.getContentResolver(ctx));

		return new PolicyFetchResult(policy, homepageInfo);
	}

	@Override
	protected void onPostExecute(PolicyFetchResult result) {
		// AsyncTask calls onPostExecute on the UI thread, so the callback is delivered there.
		m_callback.onPolicyFetched(result.getPolicy(), result.getHomePageInfo());
	}
}
