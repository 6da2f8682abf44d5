/*
 * Routes each WebViewClient callback through a ctx_ method with the same parameters. The framework
 * default of the request form of shouldOverrideUrlLoading calls the string form on this object,
 * and this class routes that call on to the string ctx_ method. So a subclass that overrides only
 * the string ctx_ method still decides URLs that arrive through the request form, as long as the
 * request chain reaches the default.
 */
package citrixSuper.android.webkit;

import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Stands between the app's web view clients and android.webkit.WebViewClient. Each framework
 * callback onX calls ctx_onX, which subclasses override; the ctx_onX defaults call the framework's
 * onX (which, for SSL errors and client certificate requests, cancel the request).
 */
public class WebViewClient extends android.webkit.WebViewClient {

    /**
     * Returning true tells the WebView that the app handled the URL and the WebView will not load
     * it, while false lets it load.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return ctx_shouldOverrideUrlLoading(view, url);
    }

    @SuppressWarnings("deprecation")
    public boolean ctx_shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return ctx_shouldOverrideUrlLoading(view, request);
    }

    public boolean ctx_shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * An override decides the load by calling handler.proceed() or handler.cancel().
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        ctx_onReceivedSslError(view, handler, error);
    }

    public void ctx_onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * An override answers by calling request.proceed with a key and certificate chain,
     * request.ignore, or request.cancel.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        ctx_onReceivedClientCertRequest(view, request);
    }

    public void ctx_onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
    }

    /**
     * An override answers with handler.proceed, passing a user name and password, or with
     * handler.cancel, and the framework default cancels.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        ctx_onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    public void ctx_onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
}
