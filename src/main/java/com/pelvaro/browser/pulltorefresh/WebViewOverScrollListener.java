/*
 * Single-method callback type whose implementers receive onWebViewOverScroll, which takes no
 * arguments.
 */
package com.pelvaro.browser.pulltorefresh;

public interface WebViewOverScrollListener {
    void onWebViewOverScroll();
}
