/*
 * Cancel listener for dialogs in the browser activity that takes no action, so a cancelled dialog
 * is simply dismissed.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;

class WebViewActivityNoopCancelListener implements DialogInterface.OnCancelListener
{
    final WebViewActivity activity;

    WebViewActivityNoopCancelListener(WebViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        // Noop
    }
}
