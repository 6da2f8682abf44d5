/*
 * Lets web views be created and driven through static calls. createObject wraps the platform
 * constructor, and the loading, reload and client calls cast thiz to the platform web view and
 * forward. The view and view group calls are inherited from ViewGroup, so this one class covers
 * the whole chain.
 */
package citrix.android.webkit;

import android.content.Context;
import android.webkit.WebViewClient;

import citrix.InterceptMethod;
import citrix.android.view.ViewGroup;

/**
 * Static counterparts of {@link android.webkit.WebView}; thiz must be a web view. The view and
 * view group members come from {@link ViewGroup}.
 */
public class WebView extends ViewGroup {

    @InterceptMethod
    public static android.webkit.WebView createObject(Context context) {
        return new android.webkit.WebView(context);
    }

    @InterceptMethod
    public static void loadData(Object thiz, String data, String mimeType, String encoding) {
        ((android.webkit.WebView) thiz).loadData(data, mimeType, encoding);
    }

    /**
     * baseUrl resolves relative links in data, and historyUrl becomes the history entry; both are
     * passed through unchanged.
     */
    @InterceptMethod
    public static void loadDataWithBaseURL(Object thiz, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        ((android.webkit.WebView) thiz).loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @InterceptMethod
    public static void loadUrl(Object thiz, String url) {
        ((android.webkit.WebView) thiz).loadUrl(url);
    }

    @InterceptMethod
    public static void reload(Object thiz) {
        ((android.webkit.WebView) thiz).reload();
    }

    @InterceptMethod
    public static void setWebViewClient(Object thiz, WebViewClient client) {
        ((android.webkit.WebView) thiz).setWebViewClient(client);
    }
}
