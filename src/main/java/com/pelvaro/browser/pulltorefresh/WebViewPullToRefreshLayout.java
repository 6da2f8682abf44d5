package com.pelvaro.browser.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh around the web view. A web page scrolls inside the web view, so the pull starts
 * only once the web view reports an over-scroll at its top edge; the flag is cleared when the
 * gesture ends.
 */
public class WebViewPullToRefreshLayout extends SwipeRefreshLayout implements WebViewOverScrollListener {
    private boolean mOverScrolledAtTop;

    public WebViewPullToRefreshLayout(Context context) {
        super(context);
    }

    public WebViewPullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onWebViewOverScroll() {
        mOverScrolledAtTop = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(ev);
        boolean overScrolledAtTop = mOverScrolledAtTop;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mOverScrolledAtTop = false;
        }
        return intercepted && overScrolledAtTop;
    }
}
