/*
 * Adapts a plain platform WebViewClient to the superclass. Each callback is forwarded with the
 * same arguments to the wrapped instance, and any result is returned unchanged. Overrides whose
 * names start with ctx_ come from the superclass and call the wrapper's platform method with the
 * matching unprefixed name, as ctx_onReceivedSslError calls onReceivedSslError. No callback adds
 * behavior of its own, so every decision, from URL overrides to SSL errors and authentication,
 * belongs to the wrapped client.
 */
package com.pelvaro.mvpn;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import citrixSuper.android.webkit.WebViewClient;

public class TunnelledWebViewClient extends WebViewClient {
    /**
     * Set once in the constructor and read by every callback, so it must be non-null or each
     * forward throws NullPointerException.
     */
    private android.webkit.WebViewClient mWrapper;

    public TunnelledWebViewClient(android.webkit.WebViewClient wrapper) {
        this.mWrapper = wrapper;
    }

    /**
     * A true result from the wrapper tells WebView to leave the URL unloaded; false lets WebView
     * load it.
     */
    @Override
    public boolean ctx_shouldOverrideUrlLoading(WebView webView, String str) {
        return this.mWrapper.shouldOverrideUrlLoading(webView, str);
    }

    /**
     * Guarded to API 24, where the request-object form of this platform callback first exists.
     */
    @Override
    @RequiresApi(24)
    public boolean ctx_shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        return this.mWrapper.shouldOverrideUrlLoading(webView, webResourceRequest);
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        this.mWrapper.onPageStarted(webView, str, bitmap);
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        this.mWrapper.onPageFinished(webView, str);
    }

    @Override
    public void onLoadResource(WebView webView, String str) {
        this.mWrapper.onLoadResource(webView, str);
    }

    /**
     * The platform callback exists from API 23, which matches this guard.
     */
    @Override
    @RequiresApi(23)
    public void onPageCommitVisible(WebView webView, String str) {
        this.mWrapper.onPageCommitVisible(webView, str);
    }

    /**
     * A null result from the wrapper lets WebView fetch the resource itself; a response object is
     * served in its place.
     */
    @Override
    @Nullable
    public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
        return this.mWrapper.shouldInterceptRequest(webView, str);
    }

    @Override
    @Nullable
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        return this.mWrapper.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public void onTooManyRedirects(WebView webView, Message message, Message message2) {
        this.mWrapper.onTooManyRedirects(webView, message, message2);
    }

    /**
     * The int-code form is the older error callback; the API 23 form below carries request and
     * error objects instead.
     */
    @Override
    public void onReceivedError(WebView webView, int i, String str, String str2) {
        this.mWrapper.onReceivedError(webView, i, str, str2);
    }

    @Override
    @RequiresApi(23)
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        this.mWrapper.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    @Override
    @RequiresApi(23)
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        this.mWrapper.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    @Override
    public void onFormResubmission(WebView webView, Message message, Message message2) {
        this.mWrapper.onFormResubmission(webView, message, message2);
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String str, boolean z) {
        this.mWrapper.doUpdateVisitedHistory(webView, str, z);
    }

    /**
     * The wrapper decides by calling proceed or cancel on the handler; the platform default
     * implementation cancels.
     */
    @Override
    public void ctx_onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        this.mWrapper.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    /**
     * The platform default for this callback cancels the request, so no client certificate is sent
     * unless the wrapper overrides it.
     */
    @Override
    public void ctx_onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        this.mWrapper.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    /**
     * The platform default cancels the authentication request unless the wrapper answers through
     * the handler.
     */
    @Override
    public void ctx_onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String str, String str2) {
        this.mWrapper.onReceivedHttpAuthRequest(webView, httpAuthHandler, str, str2);
    }

    /**
     * True from the wrapper keeps the key event away from WebView.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        return this.mWrapper.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        this.mWrapper.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    public void onScaleChanged(WebView webView, float f, float f2) {
        this.mWrapper.onScaleChanged(webView, f, f2);
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String str, @Nullable String str2, String str3) {
        this.mWrapper.onReceivedLoginRequest(webView, str, str2, str3);
    }

    /**
     * A false result, which is the platform default, makes the platform end the app process once
     * the renderer is gone.
     */
    @Override
    @RequiresApi(26)
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        return this.mWrapper.onRenderProcessGone(webView, renderProcessGoneDetail);
    }

    /**
     * Available from API 27; the wrapper gives its answer through safeBrowsingResponse.
     */
    @Override
    @RequiresApi(27)
    public void onSafeBrowsingHit(WebView webView, WebResourceRequest webResourceRequest, int i, SafeBrowsingResponse safeBrowsingResponse) {
        this.mWrapper.onSafeBrowsingHit(webView, webResourceRequest, i, safeBrowsingResponse);
    }
}
