/*
 * Creates a BaseWebView whose private-browsing mode comes from the browser application's setting;
 * the shorter constructors fill in null attributes, style 0 and false, and all of them reach super
 * through the four-argument constructor.
 */
package com.pelvaro.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class PrivateWebView extends BaseWebView {

    public PrivateWebView(Context context) {
        this(context, null, 0, false);
    }

    public PrivateWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, false);
    }

    public PrivateWebView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, false);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PrivateWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, WebViewActivity.getBrowserApplication().getPrivateBrowsing());
    }
}
