package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import citrix.android.content.pm.PackageManager;
import citrix.java.net.URL;

import com.pelvaro.mvpn.cert.CertRetryPolicy;
import com.pelvaro.mvpn.cert.ClientCertKeyManager;
import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.network.ClientCertSslSocketFactory;
import com.pelvaro.mvpn.network.TrustSslSocketFactory;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ListIterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

public class GatewayRewriteMode {

    private static final MitmLogger log = MitmLogger.getInstance();
    private final Context context;
    private final ClientCertSslSocketFactory certProvider;
    private final TunnelConfiguration tunnelConfig;
    private String gatewayUrl;
    private String userAgent;
    private final CookieManager cookieManager;

    public GatewayRewriteMode(String host, String agent, Context context, TunnelConfiguration config, ClientCertSslSocketFactory certProvider) {
        this.gatewayUrl = host;
        this.context = context;
        this.userAgent = agent;
        this.tunnelConfig = config;
        this.cookieManager = new CookieManager();
        CookieHandler.setDefault(this.cookieManager);
        this.certProvider = certProvider;
    }

    private String getClientVersion() {
        String version = "8.5.0";

        try {
            version = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context), "com.pelvaro.work", 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            log.errorMasked("MITMv2-GwyRwMode", "Package not found: " + e.getMessage(), null);
        }

        return version;
    }

    @VisibleForTesting
    public String getCookieHeader() {
        ListIterator<HttpCookie> li = this.cookieManager.getCookieStore().getCookies().listIterator();
        StringBuilder cookie = new StringBuilder();

        while(li.hasNext()) {
            HttpCookie c = (HttpCookie)li.next();
            cookie.append(c.getName());
            cookie.append("=");
            cookie.append(c.getValue());
            cookie.append(";");
        }

        log.infoMasked("MITMv2-GwyRwMode", "Appended cookie: ", cookie.toString());
        return cookie.toString();
    }
    @VisibleForTesting
    public String retryWithNewCert(String result, SSLException ex) {
        if (CertRetryPolicy.handleClientCertException(this.context, true, ex) && !CertRetryPolicy.shouldSkipRetry(ex)) {
            try {
                log.infoMasked("MITMv2-GwyRwMode", "Retrying request to Citrix Gateway with a new cert", null);
                result = this.followRewrite((HttpsURLConnection)URL.openConnection(URL.createObject(this.gatewayUrl)));
            } catch (IOException e) {
                log.errorMasked("MITMv2-GwyRwMode", "Retry request to Citrix Gateway failed: ", e.getMessage());
            }
        } else {
            log.infoMasked("MITMv2-GwyRwMode", "Not a client cert exception or failed to fetch certificate from SecureHub", null);
        }

        return result;
    }

    @VisibleForTesting
    public String handleResponse(HttpsURLConnection conn, boolean rewrite) throws IOException {
        this.setKeyManagerToken(URL.getHost(citrix.javax.net.ssl.HttpsURLConnection.getURL(conn)));
        String result = null;

        try {
            TrustManager[] trustManagers = ClientCertSslSocketFactory.getInstance(this.context, this.tunnelConfig).getTrustManagers();
            TrustSslSocketFactory sslSocketFactory = TrustSslSocketFactory.getInstance(this.certProvider.getKeyManagers(), trustManagers);
            citrix.javax.net.ssl.HttpsURLConnection.setSSLSocketFactory(conn, sslSocketFactory);
        } catch (TunnelException e) {
            log.errorMasked("MITMv2-GwyRwMode", "Failed to set socket factory for connection: " + e.getMessage(), null);
            throw new IOException(e.getMessage());
        }

        try {
            int code = citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(conn);
            log.infoMasked("MITMv2-GwyRwMode", "Handling response code: " + code + ", from: ", URL.getHost(citrix.javax.net.ssl.HttpsURLConnection.getURL(conn)));
            switch (code) {
                case 200:
                    result = StreamPump.readAll(citrix.javax.net.ssl.HttpsURLConnection.getInputStream(conn));
                    break;
                case 302:
                    if (rewrite) {
                        log.infoMasked("MITMv2-GwyRwMode", "Updating connection...", null);
                        this.refreshConnection(conn);
                    }
                    break;
                case 401:
                    log.infoMasked("MITMv2-GwyRwMode", "Session timeout on server", null);
                    break;
                case 403:
                    if (rewrite) {
                        log.debugMasked("MITMv2-GwyRwMode", "Trying connection one more time in case of an unexpected timeout", null);
                    }
                    break;
                case 480:
                    log.errorMasked("MITMv2-GwyRwMode", "This logon atempt exceeds the maximum number of allowed users.", null);
                    break;
                default:
                    log.infoMasked("MITMv2-GwyRwMode", "Server returned " + code, null);
            }

            if (rewrite && code != 302) {
                throw new IOException("MITMv2-GwyRwModeTranslated Url didn't redirect with 302response returned: " + code);
            }
        } catch (URISyntaxException e) {
            log.errorMasked("MITMv2-GwyRwMode", "Failed to generate URI from connection's URL: ", e.getMessage());
        } finally {
            this.clearKeyManagerTokens();
            try {
                citrix.javax.net.ssl.HttpsURLConnection.getInputStream(conn).close();
            } catch (IOException ignored) {
                // no body stream for error responses
            } finally {
                citrix.javax.net.ssl.HttpsURLConnection.disconnect(conn);
            }
        }

        log.infoMasked("MITMv2-GwyRwMode", "Reponse = ", result);
        return result;
    }

    @VisibleForTesting
    public void setKeyManagerToken(String host) {
        KeyManager[] km = this.certProvider.getKeyManagers();
        if (km != null) {
            KeyManager[] managers = km;
            int count = km.length;

            for(int i = 0; i < count; ++i) {
                KeyManager k = managers[i];
                if (k instanceof ClientCertKeyManager) {
                    ((ClientCertKeyManager)k).setTargetHost(host);
                }
            }
        }

    }

    @VisibleForTesting
    public void addRequestHeaders(HttpsURLConnection conn) {
        citrix.javax.net.ssl.HttpsURLConnection.addRequestProperty(conn, "cookie", this.tunnelConfig.getCookie());
        citrix.javax.net.ssl.HttpsURLConnection.addRequestProperty(conn, "user-agent", this.tunnelConfig.getUserAgent());
    }

    public String requestGateway() {
        TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
        if (this.gatewayUrl == null || this.gatewayUrl.isEmpty() || this.userAgent == null || this.userAgent.isEmpty()) {
            this.fetchTranslatedUrl();
        }

        String result = null;
        if (!TextUtils.isEmpty(this.gatewayUrl)) {
            try {
                HttpsURLConnection conn = (HttpsURLConnection)URL.openConnection(URL.createObject(this.gatewayUrl));
                citrix.javax.net.ssl.HttpsURLConnection.setRequestProperty(conn, "user-agent", this.userAgent != null && !this.userAgent.isEmpty() ? this.userAgent : this.getUserAgent());
                result = this.followRewrite(conn);
            } catch (MalformedURLException e) {
                log.errorMasked("MITMv2-GwyRwMode", "Request to Citrix Gateway failed with exception: ", e.getMessage());
            } catch (SSLException e) {
                result = this.retryWithNewCert(result, e);
            } catch (Exception e) {
                log.errorMasked("MITMv2-GwyRwMode", "Unknown exception caught: ", e.getMessage());
            }
        }

        return result;
    }

    @VisibleForTesting
    public String followRewrite(HttpsURLConnection conn) throws IOException {
        citrix.javax.net.ssl.HttpsURLConnection.setInstanceFollowRedirects(conn, false);
        this.handleResponse(conn, true);
        HttpsURLConnection rewriteConn = (HttpsURLConnection)URL.openConnection(URL.createObject(this.getRewriteUrl()));
        this.addRequestHeaders(rewriteConn);
        return this.handleResponse(rewriteConn, false);
    }

    @VisibleForTesting
    public String getRewriteUrl() {
        GatewayParams gatewayParams = GatewayParams.getInstance();
        String result = null;
        if (gatewayParams != null && gatewayParams.getGatewayUri() != null) {
            result = "https://" + gatewayParams.getGatewayUri().getHost();
            int port = gatewayParams.getGatewayUri().getPort();
            if (port > 0) {
                result = result + ":" + port;
            }
        }

        log.infoMasked("MITMv2-GwyRwMode", "Rewrite URL is: ", result);
        return result;
    }

    @VisibleForTesting
    public void refreshConnection(HttpsURLConnection conn) throws UnknownHostException, URISyntaxException {
        GatewayParams.initialize(URL.toURI(citrix.javax.net.ssl.HttpsURLConnection.getURL(conn)), this.getCookieHeader(), citrix.javax.net.ssl.HttpsURLConnection.getRequestProperty(conn, "user-agent"));
    }

    @VisibleForTesting
    public String getUserAgent() {
        return "CitrixReceiver/" + this.getClientVersion() + " Android/" + Build.VERSION.RELEASE + " " + Build.DISPLAY;
    }

    @VisibleForTesting
    public void fetchTranslatedUrl() {
        MamSdk mamInstance = MamSdk.getInstance(this.context, null);
        Bundle translatedAddress = mamInstance.getTranslatedUrl(this.context, "/AGServices/rewriteMode", false, true);
        if (translatedAddress != null) {
            this.gatewayUrl = translatedAddress.getString("translatedurl");
            this.userAgent = translatedAddress.getString("User-Agent");
        }
    }

    @VisibleForTesting
    public void clearKeyManagerTokens() {
        KeyManager[] km = this.certProvider.getKeyManagers();
        if (km != null) {
            KeyManager[] managers = km;
            int count = km.length;

            for(int i = 0; i < count; ++i) {
                KeyManager k = managers[i];
                if (k instanceof ClientCertKeyManager) {
                    ((ClientCertKeyManager)k).setTargetHost(null);
                }
            }
        }

    }
}
