/*
 * Receives the result of an archived-page retrieval for the browser activity. On success it points
 * the activity's address at the archived URL, opens a new tab and loads the archive there; on
 * either outcome it records an analytics event.
 */
package com.pelvaro.browser;

import citrix.android.app.Activity;

import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.archive.ArchiveRetreivalAsyncTask;
import com.pelvaro.browser.archive.ArchivedPageInfo;

class WebViewActivityArchiveCallback implements ArchiveRetreivalAsyncTask.IArchiveRetreivalCallback {
	final WebViewActivity activity;

	WebViewActivityArchiveCallback(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onRetreivalSuccess(ArchivedPageInfo archiveInfo) {
		// The address is set before addTab is called; when addTab returns false the archive is not
		// loaded, yet the success event below is still sent.
		this.activity.m_address = archiveInfo.getUrl();
		boolean bAddTab = this.activity.addTab("", false);
			
		if(bAddTab) {
			this.activity.loadAddress(archiveInfo);
			this.activity.onPostNewIntent();
		}
		AnalyticsHelper.sendEvent("OfflinePagesEvents", "ArchiveRetrieval", 
							"ArchiveRetrivalSuccess", 
							-1, 
							Activity.getApplicationContext(this.activity));
	}

	@Override
	public void onRetreivalFailed() {
		AnalyticsHelper.sendEvent("OfflinePagesEvents", "ArchiveRetrieval", 
						"ArchiveRetrivalFailed", 
						-1, 
						Activity.getApplicationContext(this.activity));	
	}
}
