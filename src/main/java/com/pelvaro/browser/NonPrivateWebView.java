/*
 * WebView subclass adding nothing to BaseWebView; the shorter constructors chain to the
 * three-argument one with a null attribute set and a default style of 0.
 */
package com.pelvaro.browser;

import android.content.Context;
import android.util.AttributeSet;

public class NonPrivateWebView extends BaseWebView {

    public NonPrivateWebView(Context context) {
        this(context, null);
    }

    public NonPrivateWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NonPrivateWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
