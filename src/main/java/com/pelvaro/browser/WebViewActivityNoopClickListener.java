/*
 * Button listener for dialogs in the browser activity that takes no action, so the button's own
 * dismissal of the dialog is all that happens.
 */
package com.pelvaro.browser;

import android.content.DialogInterface;

class WebViewActivityNoopClickListener implements DialogInterface.OnClickListener
{
    final WebViewActivity activity;

    WebViewActivityNoopClickListener(WebViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // Noop
    }
}
