/*
 * Handles a click on the exit confirmation: it records an analytics exit event labelled
 * BackButton, using the application context, and then finishes the activity it holds.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;

import citrix.android.app.Activity;

import com.pelvaro.browser.analytics.AnalyticsHelper;

class WebViewActivityExitListener implements DialogInterface.OnClickListener
{
    final WebViewActivity activity;

    WebViewActivityExitListener(WebViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        AnalyticsHelper.sendEvent("WebViewEvents", "Exit", "BackButton", -1, Activity.getApplicationContext(this.activity));
        this.activity.finish();
    }
}
