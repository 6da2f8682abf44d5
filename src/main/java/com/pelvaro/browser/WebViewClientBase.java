/*
 * Implements the WebView callbacks for a browser activity, where each navigation, resource load,
 * auth request and client-certificate request is first passed through
 * UrlRestriction.rewriteUrlAndCheckAllowed, and a disallowed result cancels the request, stops
 * loading or shows the blocked page. HTTP authentication is answered first from the static
 * sCredentials cache (keyed by rewritten URL, then by realm), then from the WebView's own stored
 * credentials, and otherwise by a sign-in dialog whose input goes back into the cache. SSL errors
 * open a warning dialog that can move to a certificate dialog and a page-info dialog, which lead
 * back to each other and to the warning until the user continues or cancels; continuing records
 * the certificate in SSLCertificateManager. Links with non-web schemes, or to Google Maps hosts,
 * are handed to other apps through intents instead of being loaded.
 */
package com.pelvaro.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import citrix.android.app.Activity;
import citrix.android.view.ContextThemeWrapper;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.util.Credentials;
import com.pelvaro.util.Util;
import com.pelvaro.viewcertificate.AndroidKeyChainLookup;
import com.pelvaro.viewcertificate.CtxSslCertificate;
import com.pelvaro.viewcertificate.SSLCertificateManager;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class WebViewClientBase extends citrixSuper.android.webkit.WebViewClient {
    private static final String GOOGLE_MAPS_HOST_PREFIX = "maps.google.";
    private static final String GOOGLE_HOST_PREFIX = "www.google.";

    /** Realm key used in the in-memory cache when the realm is empty */
    private static final String EMPTY_STRING = "empty_string";
    /**
     * Serves as the context for dialogs, toasts and intents, and is passed into every URL policy
     * check.
     */
    WebViewActivity m_webViewActivity;
    /**
     * Singleton shared by all clients, so a certificate accepted through one WebView is also
     * accepted in the others.
     */
    SSLCertificateManager certMgr;
    private static final String TAG = "WebViewClientBase";
    /**
     * Maps links are pinned to this package so that only that app, and not any browsable handler,
     * can take them.
     */
    private static final String MAPS_PACKAGE_NAME = "com.google.android.apps.maps";

    /* Key to store in-memory credentials :
       key - host name, value - HashMap of <realm. username:password> */
    protected static HashMap<String, HashMap<String, Credentials>> sCredentials = new HashMap<String, HashMap<String, Credentials>>();

    /**
     * The certificate manager is fetched once here and used by ctx_onReceivedSslError and its
     * dialogs.
     */
    public WebViewClientBase(WebViewActivity webViewActivity) {
        m_webViewActivity = webViewActivity;
        certMgr = SSLCertificateManager.getInstance();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Show a toast to report an error to user.
     * @param view The WebView
     * @param errorCode The error code
     * @param description The error description
     * @param failingUrl The failing URL
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl) ;
        // The WebView's error description is shown to the user as a long toast and also logged.
        UserAlert.showToast(m_webViewActivity, description, Toast.LENGTH_LONG);
        Log.e(TAG, "Error received : " + description);
    }

    @Override
    @TargetApi(21)
    public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view,request,response);
        // Only logs the status code; nothing here changes how the error response is shown.
        Log.e(TAG,"HTTP Error received with status code : "+ response.getStatusCode());
    }

    @Override
    public void onReceivedLoginRequest (WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view,realm,account,args);
        Log.d(TAG, "in onReceivedLoginRequest " + realm+ ":" +account+ ":" + args);
    }

    /*
     * Tells the host application that a request for an SSL client certificate is
     * received.
     */
    @SuppressLint("NewApi")
    @Override
    public void ctx_onReceivedClientCertRequest(final WebView view, final ClientCertRequest handler) {
        // Joins the request's host and port, for example "example.com:443". Because the result
        // always contains a colon, gethostPort leaves it unchanged.
        String hostPort = handler.getHost() + ":" + handler.getPort();
        // Only the allow flag of the policy result is read here; the rewritten URL is not used for
        // the certificate request.
        if((Boolean)UrlRestriction.rewriteUrlAndCheckAllowed(Util.getSchemeHostPort(gethostPort(hostPort, view.getUrl()), getScheme(view.getUrl())), false, m_webViewActivity).second) {
        try {
            Log.d(TAG, "in onReceivedClientCertRequest " + hostPort);

            String host = null;
            int port = -1;
            // Splits at the last colon, so "example.com:8443" gives host "example.com" and port
            // 8443. A non-numeric tail keeps the whole string as the host and leaves the port at
            // -1.
            int lastColon = hostPort.lastIndexOf(':');
            if(lastColon == -1) {
                host = hostPort;
            } else {
                String portString = hostPort.substring(lastColon + 1);
                try {
                    port = Integer.parseInt(portString);
                    host = hostPort.substring(0, lastColon);
                } catch (NumberFormatException numberFormatException) {
                    host = hostPort;
                }
            }

            // Shows the system key chooser for this host and port. A null alias means no key was
            // chosen, and the request is cancelled. Otherwise the handler and alias go to an
            // AndroidKeyChainLookup task.
            KeyChain.choosePrivateKeyAlias(m_webViewActivity, new KeyChainAliasCallback() {
                @Override
                public void alias(String result) {
                    if(result == null) {
                        handler.cancel();
                        return;
                    }

                    new AndroidKeyChainLookup(m_webViewActivity, handler, result).execute();
                }
            }, null, null, host, port, null);
        } catch(Exception exception) {
            Log.e(TAG, Log.getStackTraceString(exception));
        }
        } else {
            // Blocked host: the certificate request is cancelled and the page load is stopped.
            handler.cancel();
            view.stopLoading();
        }
    }

    /*
     * Gets the scheme from an URL
     * @return The scheme of URL
     */
    private String getScheme(String url) {
        // Returns "" rather than null for an empty page URL, so getSchemeHostPort always receives
        // a string scheme.
        return !TextUtils.isEmpty(url) ? Uri.parse(url).getScheme() : "";
    }

    /*
     * Handles an HTTP authentication request, using cached credentials or asking the user for them.
     *
     * @param view         The WebView that is initiating the callback.
     * @param handler      The handler used to proceed or cancel the authentication.
     * @param host         The host of the authenticating server.
     * @param realm        The name of the realm for which the credentials apply.
     */
    @Override
    public void ctx_onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Pair<String, Boolean> result =
            UrlRestriction.rewriteUrlAndCheckAllowed(
                Util.getSchemeHostPort(gethostPort(host, view.getUrl()), getScheme(view.getUrl())), true, m_webViewActivity);
        // The rewritten URL, not the bare host, is the key for both the in-memory cache and the
        // WebView's stored credentials.
        String url = result.first;

        if (result.second) {
            // The dialog is shown only when no usable cached or stored credentials were found and
            // sent.
            if (!checkCredentialsAndPost(view, handler, realm, url)) {
                // A dialog cannot be shown over a finishing activity, so the handler is cancelled
                // instead of being left waiting.
                if (!m_webViewActivity.isFinishing()) {
                    Log.d(TAG, "onReceivedHttpAuthRequest displaying auth dialog");

                    // The title is the sign-in text followed by the host and, when a realm is
                    // present, the quoted realm, for example: sign-in text, then intranet "Corp".
                    StringBuilder dialogTitle = new StringBuilder(Activity.getString(m_webViewActivity, R.string.signInWebView));
                    dialogTitle.append(" ");
                    dialogTitle.append(host);
                    if (!Util.isNullOrEmptyString(realm)) {
                        dialogTitle.append(" \"");
                        dialogTitle.append(realm);
                        dialogTitle.append("\"");
                    }
                    collectUsernamePassword(dialogTitle.toString(), handler, url, realm, view);
                } else {
                    Log.d(TAG, "onReceivedHttpAuthRequest activity is finishing");
                    handler.cancel();
                }
            }
        } else {
            handler.cancel();
            view.stopLoading();
        }
    }

    /**
     * Gets host:port from an URL
     * @param hostname The host name
     * @param url The URL
     * @return The concatenated host-port
     */
    private String gethostPort(String hostname, String url) {
        String portStr = hostname.contains(":") ? "" : (":" + getPort(url));
        return hostname + portStr;
    }

    /*
     * Gets the port from an URL
     * @return The port of the URL
     */
    private String getPort(String url) {
        // -1 covers both an empty URL and a URL whose port Uri cannot find.
        int port = !TextUtils.isEmpty(url) ?  Uri.parse(url).getPort() : -1;
        return Integer.toString(port);
    }

    /**
     * Check if credentials for a particular site are cached in-memory.
     * @param view
     * @param handler
     * @param realm
     * @param host
     * @return True if we found the credentials in-memory cache and proceeded with them, false otherwise.
     */
    private boolean checkCredentialsAndPost(WebView view, HttpAuthHandler handler, String realm, String host) {
        // There are three outcomes: cached credentials are sent, stored credentials are sent and
        // copied into the cache, or nothing is sent and false is returned so the caller shows the
        // dialog.
        boolean ret = false;

        // An empty key cannot match any cache entry, so the caller goes straight to the dialog.
        if (TextUtils.isEmpty(host)) {
            return ret;
        }

        HashMap<String, Credentials> realmMap = sCredentials.get(host);
        Credentials credentials = null;

        if (realmMap != null) {
            // An empty or null realm is looked up under the EMPTY_STRING sentinel, the same key
            // saveCredentials writes for it.
            if (TextUtils.isEmpty(realm)) {
                credentials = realmMap.get(EMPTY_STRING);
            } else {
                credentials = realmMap.get(realm);
            }
        }

        if (credentials == null) {
            // On a cache miss, falls back to the WebView's persistent store. Both the username and
            // the password must be non-empty to be used.
            String[] usernamePassword = view.getHttpAuthUsernamePassword(host, realm);

            if (usernamePassword != null && usernamePassword.length == 2 && !TextUtils.isEmpty(usernamePassword[0]) && !TextUtils.isEmpty(usernamePassword[1])) {
                handler.proceed(usernamePassword[0], usernamePassword[1]);
                // toSavePassword is false here because these values already came from the
                // persistent store, so only the in-memory cache is filled.
                saveCredentials(view, host, usernamePassword[0], usernamePassword[1], realm, false);
                ret = true;
                Log.d(TAG, "SSO tried for " + host + "  " + realm);
            } else {
                Log.d(TAG, "Credentials not found for " + host + "  " + realm);
            }

        } else if (!handler.useHttpAuthUsernamePassword()) {
            if (TextUtils.isEmpty(realm)) {
                realmMap.remove(EMPTY_STRING);
            } else {
                realmMap.remove(realm);
            }
            sCredentials.put(host, realmMap);
            //Remove the failed credentials from webview persistent cache as well
            view.setHttpAuthUsernamePassword(host, realm, "", "");
        } else {
            // The cached credentials are still usable, so they are sent without showing a dialog.
            handler.proceed(credentials.getUser(), credentials.getPass());
            ret = true;
        }

        return ret;
    }

    /**
     * To display authentication dialog.
     * @param title Dialog title
     * @param handler Http Auth Handler
     * @param url URL
     * @param realm Realm
     * @param webView The WebView
     */
    void collectUsernamePassword(final String title, final HttpAuthHandler handler, final String url, final String realm, final WebView webView) {

        // Kept so that the keyboard can be hidden when the dialog is closed by any of its buttons.
        final InputMethodManager imm = (InputMethodManager) Activity.getSystemService(m_webViewActivity, Context.INPUT_METHOD_SERVICE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_webViewActivity);
        dialogBuilder.setTitle(title);
        final View dialogView = m_webViewActivity.getLayoutInflater().inflate(R.layout.collectusernamepassword, null);
        final EditText username = (EditText) citrix.android.view.View.findViewById(dialogView, R.id.username);
        final EditText password = (EditText) citrix.android.view.View.findViewById(dialogView, R.id.password);
        username.setHint(R.string.userNameHint);
        password.setHint(R.string.strPassword);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(Activity.getString(m_webViewActivity, R.string.signInButtonWebView), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The username is trimmed, but the password is used exactly as typed.
                String user = username.getText().toString().trim();
                String pass = password.getText().toString();
                // An empty username shows a toast and opens a fresh dialog with the same
                // arguments, so the handler stays pending until that dialog answers it.
                if (user.isEmpty()) {
                    UserAlert.showToast(m_webViewActivity, R.string.usernameNull);
                    collectUsernamePassword(title, handler, url, realm, webView); // This call proceeds or cancels the callback.
                    AnalyticsHelper.sendEvent("URLCategory", "HTTPCredentialsEntered", "Failure", -1,m_webViewActivity);
                } else {
                    // The handler is answered first, then the credentials are cached. The URL is
                    // the rewritten key from ctx_onReceivedHttpAuthRequest.
                    handler.proceed(user, pass);
                    saveCredentials(webView, url, user, pass, realm, true);
                    imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
                    AnalyticsHelper.sendEvent("URLCategory", "HTTPCredentialsEntered", "Success", -1,m_webViewActivity);
                }
            }
        });

        // Cancel and dismissal both cancel the handler, so the WebView is never left waiting on an
        // abandoned dialog.
        dialogBuilder.setNegativeButton(Activity.getString(m_webViewActivity, android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.cancel();
                imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.cancel();
                imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
            }
        });
        UserAlert.logAlertDialog(R.string.signInWebView);
        dialogBuilder.show();
    }

    /**
     * Save credentials into the in-memory cache
     * @param view The web view
     * @param url Server URL
     * @param username user name
     * @param password password
     * @param realm realm
     * @param toSavePassword if this is true we may have to save the credentials in the WebView persistent cache
     */
    protected void saveCredentials(WebView view, String url, String username, String password, String realm, boolean toSavePassword) {
        // Credentials are written to the WebView's persistent store only when the user typed them,
        // password caching is enabled on the activity, and the URL is https. The in-memory cache
        // below is always updated.
        if (toSavePassword && m_webViewActivity.getPasswordCachingEnable() && URLUtil.isHttpsUrl(url)) {
            view.setHttpAuthUsernamePassword(url, realm, username, password);
        }
        HashMap<String, Credentials> realmMap = sCredentials.get(url);

        if (realmMap == null) {
            realmMap = new HashMap<String, Credentials>();
        }

        // A later save for the same URL and realm replaces the earlier entry. An empty realm is
        // stored under the EMPTY_STRING sentinel.
        realmMap.put(TextUtils.isEmpty(realm) ? EMPTY_STRING : realm, new Credentials(username, password, true));
        sCredentials.put(url, realmMap);
    }

    /*
     * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        // Checks the top-level page URL from view.getUrl(), not the resource URL, so a blocked
        // page stops its remaining resources from updating the UI.
        Pair<String, Boolean> result =
            UrlRestriction.rewriteUrlAndCheckAllowed(view.getUrl(), true, m_webViewActivity);
        String currUrl = result.first;

        if (result.second) {
            m_webViewActivity.updateNavigationButtonsTab(view);
            if (view instanceof BaseWebView) {
                BaseWebView bwebview = (BaseWebView) view;
                if (!TextUtils.isEmpty(url)
                        && bwebview.getSecurityState() == WebViewActivity.SecurityState.SECURITY_STATE_SECURE
                        && !URLUtil.isHttpsUrl(url) && !URLUtil.isDataUrl(url) && !URLUtil.isAboutUrl(url)) {
                    bwebview.setSecurityState(WebViewActivity.SecurityState.SECURITY_STATE_MIXED);
                }
                // Update the displayed URL of the page
                if (!TextUtils.isEmpty(currUrl)) {
                    // The address bar shows the rewritten page URL.
                    m_webViewActivity.updateUrl(bwebview, currUrl);
                }
            }
        } else if (view instanceof BaseWebView) {
            ((BaseWebView)view).loadBlockedPage();
        }
    }

    /*
     * Notify the host application of a resource request and allow the application to return the data.
     */
    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A blocked http or https request gets an empty response with no MIME type, encoding or
        // data. Other schemes pass through whatever the policy says.
        WebResourceResponse response = null;
        Pair<String, Boolean> result =
            UrlRestriction.rewriteUrlAndCheckAllowed(url, true, m_webViewActivity);
        String newUrl = result.first;
        boolean isAllowed = result.second;

        // If the URL is http or https and it is not allowed, return an empty response, else proceed as usual
        if ((!URLUtil.isHttpUrl(newUrl) && !URLUtil.isHttpsUrl(newUrl)) || isAllowed) {
            // The default handling receives the rewritten URL, not the one the page asked for.
            response = super.shouldInterceptRequest(view, newUrl);
        } else {
            response = new WebResourceResponse(null, null, null);
        }
        return response;
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Sends the request-based callback through the string overload, so both callback forms
        // apply the same policy.
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public boolean ctx_shouldOverrideUrlLoading(final WebView view, String url) {
        // Returning true means the WebView does not load the URL itself. Each branch below sets
        // this to false when the WebView should load it.
        boolean consumed = true;
        Pair<String, Boolean> result =
                        UrlRestriction.rewriteUrlAndCheckAllowed(url, true, m_webViewActivity);
        // When the policy rewrites the URL, the new URL is loaded into the same view and the
        // original navigation is consumed.
        if (result.first != null && !result.first.equals(url)) {
            citrix.android.webkit.WebView.loadUrl(view, result.first);
            return true;
        }

        if (result.second) {
            // hide SSL lock image while intercepting the URL request
            if (view.getParent() != null) {
                m_webViewActivity.setFaviconAndLock(null, false);
            }
            Uri uri = Uri.parse(url);
            boolean validScheme = false;
            // A URL with no scheme is left for the WebView to load.
            if (uri != null && !TextUtils.isEmpty(uri.getScheme())) {
                String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    validScheme = true;
                }
                boolean googleMapsUrl = isGoogleMapsUrl(url);
                // Non-web schemes and Google Maps links are handed to other apps
                if ((!validScheme && !"about".equalsIgnoreCase(scheme)) || googleMapsUrl) {
                    try {
                        // Parses the URI with no flags, then requires BROWSABLE and clears the
                        // component and selector, so only browsable activities found by implicit
                        // matching can receive it.
                        Intent intent = citrix.android.content.Intent.parseUri(uri.toString(), 0);
                        citrix.android.content.Intent.addCategory(intent, Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        // An intent aimed at this app's own package is consumed without starting
                        // anything. A null package does not equal the app's package, so such an
                        // intent goes on to resolution.
                        if (!Activity.getPackageName(m_webViewActivity).equals(citrix.android.content.Intent.getPackage(intent))) {
                            PackageManager pm = Activity.getPackageManager(m_webViewActivity);
                            if (googleMapsUrl) {
                                citrix.android.content.Intent.setPackage(intent, MAPS_PACKAGE_NAME);
                                // When the maps app is not installed, consumed becomes false and
                                // the WebView loads the maps page itself.
                                consumed = !citrix.android.content.pm.PackageManager.queryIntentActivities(pm, intent, 0).isEmpty();
                                if (consumed) {
                                    Activity.startActivity(m_webViewActivity, intent);
                                }
                            } else if (citrix.android.content.pm.PackageManager.resolveActivity(pm, intent, 0) != null) {
                                Activity.startActivity(m_webViewActivity, intent);
                            } else {
                                // When nothing handles the intent but it names a package, the
                                // store page for that package is opened: a market: link if
                                // something can open it, otherwise the https store URL. With no
                                // package, nothing starts, yet the link is still consumed.
                                String packageName = citrix.android.content.Intent.getPackage(intent);
                                if (!TextUtils.isEmpty(packageName)) {
                                    Intent marketIntent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                    citrix.android.content.Intent.addCategory(marketIntent, Intent.CATEGORY_BROWSABLE);
                                    if (!citrix.android.content.pm.PackageManager.queryIntentActivities(pm, marketIntent, 0).isEmpty()) {
                                        Activity.startActivity(m_webViewActivity, marketIntent);
                                    } else {
                                        Activity.startActivity(m_webViewActivity, citrix.android.content.Intent.createObject(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        // An unparsable intent URI is not consumed, so the WebView tries to load
                        // it.
                        Log.d(TAG, "Failed to parse uri: " + e.getLocalizedMessage());
                        consumed = false;
                    }
                } else {
                    consumed = false;
                }
            } else {
                consumed = false;
            }

            // For a URL the WebView will load, the address text is updated for http(s) only, and
            // any archived-page loading flag is cleared first.
            if (view.getParent() != null && !consumed && !"about:blank".equalsIgnoreCase(url) && (view instanceof BaseWebView)) {
                BaseWebView webView = (BaseWebView) view;
                boolean isArchivedPageLoading = webView.isLoadingArchivedPage();

                if (validScheme) {
                    if (isArchivedPageLoading) {
                        webView.setLoadingArchivedPage(false);
                    }

                    WebViewActivity.setUrlText(url, webView);
                }
            }
        } else if (view instanceof BaseWebView) {
            ((BaseWebView)view).loadBlockedPage();
        }

        // The find view is reset on every navigation attempt, whether it is allowed or blocked.
        if (m_webViewActivity.mFindDialogVisible) {
            m_webViewActivity.resetFindView();
        }

        return consumed;
    }

    /**
     * Shows an SSL warning dialog unless the certificate has already been accepted.
     */
    @Override
    public void ctx_onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        final SslCertificate certificate = error.getCertificate();
        Log.d("onReceivedSslError", "Error: " + error.getPrimaryError());
        // The acceptance check is repeated inside the lock on this client before the dialog is
        // built. A certificate that was already accepted proceeds without a dialog.
        if (!certMgr.isCertificateAccepted(certificate)) {
            synchronized (this) {
                if (!certMgr.isCertificateAccepted(certificate)) {
                    // The page is marked as having a bad certificate while the warning is shown.
                    if (view instanceof BaseWebView) {
                        ((BaseWebView) view).setSecurityState(WebViewActivity.SecurityState.SECURITY_STATE_BAD_CERTIFICATE);
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(m_webViewActivity);
                    builder.setTitle(R.string.security_warning);
                    builder.setMessage(R.string.ssl_warnings_header);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(R.string.ssl_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface sslDialog, int whichButton) {
                            AnalyticsHelper.sendEvent("URLCategory", "SSLError", "Continue", -1,m_webViewActivity);
                            // The certificate is recorded before proceeding, so later errors with
                            // the same certificate skip the dialog.
                            certMgr.addAcceptedCertificate(certificate);
                            handler.proceed();
                        }
                    });
                    builder.setNeutralButton(R.string.strViewCert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsHelper.sendEvent("URLCategory", "SSLError", "ViewCertificate", -1,m_webViewActivity);
                            // The handler stays pending while the certificate dialog is open. That
                            // dialog leads back here rather than answering the handler.
                            showSslCertificateOnError(view, handler, error);
                        }
                    });
                    builder.setNegativeButton(R.string.ssl_go_back, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface sslDialog, int whichButton) {
                            // Cancelling the dialog fires the cancel listener below, so "go back",
                            // the back key and tapping outside all end in handler.cancel().
                            sslDialog.cancel();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AnalyticsHelper.sendEvent("URLCategory", "SSLError", "Cancel", -1,m_webViewActivity);
                            handler.cancel();
                        }
                    });
                    UserAlert.logAlertDialog(R.string.security_warning, R.string.ssl_warnings_header);
                    builder.show();
                } else {
                    handler.proceed();
                }
            }
        } else {
            handler.proceed();
        }
    }

    /*
       Opens a pop-up with SSL certificate info if an error is encountered.
    */
    protected void showSslCertificateOnError(final WebView view, final SslErrorHandler handler, final SslError error) {
        SslCertificate cert = error.getCertificate();
        View certificateView = null;
        Field mX509CertificateField;
        try {
            // Reads SslCertificate's private mX509Certificate field by reflection to get the
            // X509Certificate for the detailed view. Any failure is logged and leads to the
            // fallback below.
            mX509CertificateField = cert.getClass().getDeclaredField("mX509Certificate");
            mX509CertificateField.setAccessible(true);
            certificateView = CtxSslCertificate.inflateCertificateView(m_webViewActivity, cert, (X509Certificate) mX509CertificateField.get(cert));
        } catch (NoSuchFieldException | IllegalArgumentException| IllegalAccessException e1) {
            Log.e(TAG, Log.getStackTraceString(e1));
        }

        if (certificateView == null) { //Failure reading the certificate
            // Builds the view from the SslCertificate alone, with no X509Certificate.
            certificateView = CtxSslCertificate.inflateCertificateView(m_webViewActivity, cert, null);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_webViewActivity);
        dialogBuilder.setTitle(R.string.certNotTrustedDialogTitle);
        dialogBuilder.setView(certificateView);
        // The icon is chosen from the error by CtxSslCertificate.getIcon.
        dialogBuilder.setIcon(CtxSslCertificate.getIcon(error, m_webViewActivity, certificateView));
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK and cancel both pass the same handler and error back to onReceivedSslError
                // instead of answering the handler here.
                onReceivedSslError(view, handler, error);
            }
        });
        dialogBuilder.setNeutralButton(R.string.page_info_view, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the page-info dialog, which returns to this certificate dialog when it is
                // closed.
                showPageInfo(view, handler, error);
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onReceivedSslError(view, handler, error);
            }
        });
        UserAlert.logAlertDialog(R.string.certNotTrustedDialogTitle);
        dialogBuilder.show();
    }

    /**
     * Opens a pop-up with URL info if an error is encountered.
     * @param view The WebView
     * @param handler Handler to continue with ssl error, cancel or proceed with loading the page.
     * @param error Used to identify the URL for which displaying the info.
     */
    @SuppressLint("InlinedApi")
    protected void showPageInfo(final WebView view, final SslErrorHandler handler, final SslError error) {
        // Inflates the page-info layout with the Holo light dialog theme, separate from the
        // activity's own theme.
        LayoutInflater factory = LayoutInflater.from(ContextThemeWrapper.createObject(m_webViewActivity, android.R.style.Theme_Holo_Light_Dialog));
        View pageInfoView = factory.inflate(R.layout.page_info, null);
        String url = Util.getUrlFromError(error);
        // A null URL from the error is shown as empty text.
        if (url == null) {
            url = "";
        }
        TextView mURL = (TextView) citrix.android.view.View.findViewById(pageInfoView, R.id.address);
        mURL.setText(url);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_webViewActivity);
        dialogBuilder.setTitle(R.string.page_info);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setView(pageInfoView);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK and cancel both return to the certificate dialog, so page info, certificate
                // and warning form a loop that only the warning's buttons end.
                showSslCertificateOnError(view, handler, error);
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showSslCertificateOnError(view, handler, error);
            }
        });
        UserAlert.logAlertDialog(R.string.page_info);
        dialogBuilder.show();
    }

    /**
     * Clears the cache for the session.
     */
    public static void clearCredentials() {
        // Empties the in-memory cache for every host. Credentials already written to the WebView's
        // persistent store are not removed.
        Log.d(TAG, "clearing in memory password cache");
        sCredentials.clear();
    }

    /**
     * Is google maps URL.
     * @param url Input URL.
     * @return Whether this is a google maps URL or not.
     */
    private boolean isGoogleMapsUrl(String url) {
        try {
            // A URL that cannot be parsed is logged and treated as not a maps URL.
            URL parsedUrl = citrix.java.net.URL.createObject(url);
            String host = citrix.java.net.URL.getHost(parsedUrl);

            if (host != null) {
                if (host.startsWith(GOOGLE_MAPS_HOST_PREFIX) || (host.startsWith(GOOGLE_HOST_PREFIX) && citrix.java.net.URL.getPath(parsedUrl).contains("maps"))) {
                    return true;
                }
            }
        } catch (MalformedURLException mue) {
            Log.d(TAG, "MalformedURLException: " + mue);
        }
        return false;
    }
}
