/*
 * A WebView that holds back page loads until the MVPN tunnel has settled. Each public load method
 * records its arguments in a LoaderHelper, replacing any earlier pending request, and calls
 * load(). load() replays the request immediately when the tunnel is TUNNELLED or can proceed, and
 * otherwise leaves it pending. The tunnel success and failure callbacks call load() again.
 * Overriding ignoreAllMvpnTunneling to return true makes every path behave like a plain WebView.
 */
package com.pelvaro.mvpn;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import citrixSuper.android.webkit.WebView;

import com.pelvaro.Log;

import java.util.Map;

public class TunnelledWebView extends WebView implements TunnelInitializer.Callback {

    private Context mContext;
    private LoaderHelperBase mLoaderHelper;
    private TunnelInitializer mTunnelInitializer;
    private WebViewClient mWebViewClient;
    /**
     * Set from enableWebViewTunnelling's result, so tunnelling is enabled at most once per view
     * once that call succeeds.
     */
    private boolean mTunnelEnabled;

    public TunnelledWebView(Context context) {
        super(context);
        init(context);
    }

    public TunnelledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TunnelledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TunnelledWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    public TunnelledWebView(Context context, AttributeSet attrs, int defStyleAttr,
                     boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Created on every constructor path, even when tunnelling is ignored, so
        // getTunnelInitializer has a value after construction.
        mTunnelInitializer = new TunnelInitializer(context, this);

        if (ignoreAllMvpnTunneling()) {
            return;
        }

        // The tunnel is started at construction so it can be ready by the first load request.
        if (TunnelUtility.canTunnel(context)) {
            Log.d("MVPN-SecureApps", "TunnelledWebView.init(), Tunnel started");
            mTunnelInitializer.tunnel();
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The caller's client is wrapped only when tunnelling applies, and the wrapper is kept so
        // that enableWebViewTunnelIfRequired receives it.
        if (ignoreAllMvpnTunneling() || !TunnelUtility.canTunnel(mContext)) {
            super.setWebViewClient(client);
            return;
        }

        Log.d("MVPN-SecureApps", "TunnelledWebView.setWebViewClient(), "
                + "Setting TunnelledWebViewClient");
        mWebViewClient = new TunnelledWebViewClient(client);
        super.setWebViewClient(mWebViewClient);
    }

    @Override
    public void loadUrl(String url) {
        Log.d("MVPN-SecureApps", "TunnelledWebView.loadUrl(), "
                + "creating LoaderHelper_Type1");
        // Only the latest request is kept, so a load made before the tunnel settles is replaced by
        // any newer load call.
        mLoaderHelper = new LoaderHelper_Type1(url);
        load();
    }

    private void load() {
        // Null means no load has been requested yet, for example when a tunnel callback arrives
        // before any loadUrl.
        if (mLoaderHelper == null) {
            Log.d("MVPN-SecureApps", "TunnelledWebView.load(), "
                    + "Not loading, mLoaderHelper is null");
            return;
        }

        if (ignoreAllMvpnTunneling()) {
            loadUsingLoaderHelper();
            return;
        }

        final boolean canTunnel = TunnelUtility.canTunnel(mContext);
        final boolean hasTunnelled = mTunnelInitializer.canProceed();
        Log.d("MVPN-SecureApps", "TunnelledWebView.load(), "
                + "canTunnel : " + canTunnel
                + ", canProceed : " + hasTunnelled);

        // With canTunnel true and the state TUNNELLED, tunnelling is enabled and the page loads.
        // If canProceed is true, it loads directly. Otherwise, for example canTunnel true but the
        // state not yet TUNNELLED and canProceed false, nothing loads and the request waits for a
        // callback.
        if (canTunnel
                && mTunnelInitializer.getTunnelState() == TunnelInitializer.TunnelState.TUNNELLED) {
            enableWebViewTunnelIfRequired(TunnelledWebView.this, mWebViewClient);
            loadUsingLoaderHelper();
        } else if (hasTunnelled) {
            loadUsingLoaderHelper();
        }
    }

    @VisibleForTesting
    void enableWebViewTunnelIfRequired(final android.webkit.WebView webView, WebViewClient webViewClient) {
        // Skips enableWebViewTunnelling once an earlier call returned true.
        if (mTunnelEnabled) {
            Log.d("MVPN-SecureApps", "TunnelWebView.enableWebViewTunnelIfRequired(), "
                    + "Tunnelling is already enabled for the WebView");
        } else {
            Log.d("MVPN-SecureApps", "TunnelWebView.enableWebViewTunnelIfRequired(), "
                    + "Enabling WebView for tunnelling");
            mTunnelEnabled = TunnelUtility.enableWebViewTunnelling(mContext, webView,
                    webViewClient);
        }
    }

    private void loadUsingLoaderHelper() {
        // Calls the super methods directly, because calling this class's overrides would replace
        // mLoaderHelper and re-enter load().
        if (mLoaderHelper instanceof LoaderHelper_Type1) {
            // loadUrl(String url)
            super.loadUrl(((LoaderHelper_Type1) mLoaderHelper).mUrl);
        } else if (mLoaderHelper instanceof LoaderHelper_Type2) {
            // loadData(String data, @Nullable String mimeType, @Nullable String encoding)
            final LoaderHelper_Type2 helper = (LoaderHelper_Type2) mLoaderHelper;
            super.loadData(helper.mData, helper.mMimeData, helper.mEncoding);
        } else if (mLoaderHelper instanceof LoaderHelper_Type3) {
            // loadDataWithBaseURL(@Nullable String baseUrl,
            // String data, @Nullable String mimeType,
            //                        @Nullable String encoding, @Nullable String historyUrl)
            final LoaderHelper_Type3 helper = (LoaderHelper_Type3) mLoaderHelper;
            super.loadDataWithBaseURL(helper.mBaseUrl, helper.mData, helper.mMimeType,
                    helper.mEncoding, helper.mHistoryUrl);
        } else if (mLoaderHelper instanceof LoaderHelper_Type4) {
            // loadUrl(String url, Map<String, String> additionalHttpHeaders)
            final LoaderHelper_Type4 helper = (LoaderHelper_Type4) mLoaderHelper;
            super.loadUrl(helper.mUrl, helper.mAdditionalHttpHeaders);
        }
    }

    @Override
    public void loadData(String data, @Nullable String mimeType,
                         @Nullable String encoding) {
        Log.d("MVPN-SecureApps", "TunnelWebView.loadData(), creating LoaderHelper_Type2");
        mLoaderHelper = new LoaderHelper_Type2(data, mimeType, encoding);
        load();
    }

    @Override
    public void loadDataWithBaseURL(@Nullable String baseUrl, String data,
                                    @Nullable String mimeType, @Nullable String encoding,
                                    @Nullable String historyUrl) {
        Log.d("MVPN-SecureApps", "TunnelWebView.loadDataWithBaseURL(), "
                + "creating LoaderHelper_Type3");
        mLoaderHelper = new LoaderHelper_Type3(baseUrl, data, mimeType, encoding, historyUrl);
        load();
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        Log.d("MVPN-SecureApps", "TunnelWebView.loadUrl(), creating LoaderHelper_Type4");
        mLoaderHelper = new LoaderHelper_Type4(url, additionalHttpHeaders);
        load();
    }

    @Override
    public void onTunnelEstablished() {
        Log.d("MVPN-SecureApps", "TunnelWebView : Tunnel is successfully established");

        // Replays the pending request; load() decides again using the new tunnel state.
        load();
    }

    @Override
    public void onFailure() {
        Log.d("MVPN-SecureApps", "TunnelWebView : Tunnel couldn't be established");
        // A failure also replays the request, which goes ahead only if canProceed is now true.
        load();
    }

    @Override
    public void onSessionExpired() {
        Log.d("MVPN-SecureApps", "TunnelWebView : Session expired while establishing tunnel");
        // Session expiry does not replay the request; the initializer is only handed to a
        // registered handler.
        final ISessionExpiryHandler sessionExpiryHandler = SessionExpiryInitializer
                .getSessionExpiryHandler();
        if (sessionExpiryHandler != null) {
            sessionExpiryHandler.onSessionExpired(mTunnelInitializer, mContext);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    void setContext(final Context context) {
        mContext = context;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    void setTunnelInitializer(final TunnelInitializer initializer) {
        mTunnelInitializer = initializer;
    }

    public TunnelInitializer getTunnelInitializer() {
        return mTunnelInitializer;
    }

    /**
     * Checks if MVPN tunneling needs to be ignored or not. If {@link #ignoreAllMvpnTunneling()}
     * returns true, then no MVPN tunneling is set and this view behaves just like {@link WebView}.
     *
     * @return true if no MVPN tunneling needs to be done, false otherwise.
     */
    protected boolean ignoreAllMvpnTunneling() {
        // Defaults to tunnelling; subclasses return true to turn all of it off.
        return false;
    }

    /**
     * Marker type for the pending request; loadUsingLoaderHelper picks the super call by concrete
     * class.
     */
    private interface LoaderHelperBase {
    }

    private static class LoaderHelper_Type1 implements LoaderHelperBase {
        final String mUrl;

        LoaderHelper_Type1(String url) {
            mUrl = url;
        }
    }

    private static class LoaderHelper_Type2 implements LoaderHelperBase {
        final String mData;
        final String mMimeData;
        final String mEncoding;

        LoaderHelper_Type2(String data, @Nullable String mimeType,
                           @Nullable String encoding) {
            mData = data;
            mMimeData = mimeType;
            mEncoding = encoding;
        }
    }

    private static class LoaderHelper_Type3 implements LoaderHelperBase {
        final String mBaseUrl;
        final String mData;
        final String mMimeType;
        final String mEncoding;
        final String mHistoryUrl;

        LoaderHelper_Type3(@Nullable String baseUrl,
                           String data, @Nullable String mimeType,
                           @Nullable String encoding, @Nullable String historyUrl) {
            mBaseUrl = baseUrl;
            mData = data;
            mMimeType = mimeType;
            mEncoding = encoding;
            mHistoryUrl = historyUrl;
        }
    }

    private static class LoaderHelper_Type4 implements LoaderHelperBase {
        final String mUrl;
        /**
         * Stores the caller's map reference, so changes made to it before the request is replayed
         * are seen when it loads.
         */
        final Map<String, String> mAdditionalHttpHeaders;

        LoaderHelper_Type4(String url, Map<String, String> additionalHttpHeaders) {
            mUrl = url;
            mAdditionalHttpHeaders = additionalHttpHeaders;
        }
    }
}
