/*
 * Settings entry whose dialog shows the privacy policy: with a network it loads the policy URL
 * into a zoomable WebView, without one it hides the WebView and shows a message built around the
 * same URL.
 */
package com.pelvaro.browser;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import citrix.android.view.ContextThemeWrapper;

import com.pelvaro.util.Util;

public class PrivacyPolicyDialogPreference extends DialogPreference {
    /**
     * Wrapped in a Holo Light dialog theme in onCreateDialogView before the dialog layout is
     * inflated with it.
     */
    private Context m_context;

    public PrivacyPolicyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.m_context = context;
    }

    @Override
    protected View onCreateDialogView() {
        this.m_context = ContextThemeWrapper.createObject(this.m_context, android.R.style.Theme_Holo_Light_Dialog);
        // Inflated with no parent; DialogPreference uses the returned view as the dialog's
        // content.
        View dialogView = ((LayoutInflater) citrix.android.content.Context.getSystemService(this.m_context, "layout_inflater")).inflate(R.layout.legal_privacy_policy_dialog, null, false);
        WebView webView = (WebView) citrix.android.view.View.findViewById(dialogView, R.id.web_view);
        if (Util.isNetworkAvailable(this.m_context)) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportZoom(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);
            // Consuming long clicks turns off the WebView's default long-press handling, such as
            // text selection.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            citrix.android.webkit.WebView.loadUrl(webView, citrix.android.content.Context.getResources(this.m_context).getString(R.string.privacy_policy_html_file_url));
        } else {
            TextView errorMessage = (TextView) citrix.android.view.View.findViewById(dialogView, R.id.privacy_policy_text_view);
            // The unavailable text is a format string whose placeholder receives the policy URL.
            errorMessage.setText(String.format(citrix.android.content.Context.getResources(this.m_context).getString(R.string.privacy_policy_network_unavailable), citrix.android.content.Context.getResources(this.m_context).getString(R.string.privacy_policy_html_file_url)));
            // 8 and 0 are View.GONE and View.VISIBLE, swapping the WebView out for the message.
            webView.setVisibility(8);
            errorMessage.setVisibility(0);
        }
        return dialogView;
    }
}
