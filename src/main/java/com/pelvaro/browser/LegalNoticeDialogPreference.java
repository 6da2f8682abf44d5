/*
 * Preference whose dialog shows a bundled HTML legal notice in a WebView with zoom and long-press
 * handling switched off.
 */
package com.pelvaro.browser;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import citrix.android.view.ContextThemeWrapper;

public class LegalNoticeDialogPreference extends DialogPreference {

    private static final String LEGAL_NOTICE_HTML_FILE_URI = "file:///android_asset/legal_notice_license.htm";

    private Context m_context;

    @Override
    protected View onCreateDialogView() {
        // The context is wrapped in the Holo light dialog theme before inflating, so the dialog
        // layout uses that theme.
        m_context = ContextThemeWrapper.createObject(m_context, android.R.style.Theme_Holo_Light_Dialog);
        LayoutInflater inflater = (LayoutInflater) citrix.android.content.Context.getSystemService(m_context, Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.legal_notices_dialog, null, false);
        WebView webView = (WebView) citrix.android.view.View.findViewById(view,R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        // Returning true consumes the long click, so the WebView does not act on long presses.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Loads the notice from the app's assets folder.
        citrix.android.webkit.WebView.loadUrl(webView, LEGAL_NOTICE_HTML_FILE_URI);

        return view;
    }

    public LegalNoticeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stored for onCreateDialogView, which inflates the dialog's layout from it.
        m_context = context;
    }
}
