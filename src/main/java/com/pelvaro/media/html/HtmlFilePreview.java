/*
 * Shows a file from the launching intent's URI in a WebView with zoom enabled, JavaScript off, and
 * a client that stops the page from navigating away. For plain-text files under a non-English
 * default locale, it picks a text encoding. It reads the whole stream once with a strict UTF-8
 * decoder, and if that fails it chooses a legacy charset from the device locale. The chosen
 * encoding, UTF-8 unless changed, goes to the static callback, if one is set, before the URI is
 * loaded.
 */
package com.pelvaro.media.html;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import citrix.android.app.Activity;
import citrix.android.content.ContentResolver;
import citrix.android.content.Intent;

import citrixSuper.android.webkit.WebViewClient;

import com.pelvaro.common.activitylauncher.CtxIntentChooserActivity;
import com.pelvaro.media.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;

public class HtmlFilePreview extends CtxIntentChooserActivity{

	private static final String CHARSET_UTF8 = "UTF-8";
	/**
	 * Static, so one listener is shared by every instance; loadWebView calls it once per load with
	 * the encoding name.
	 */
	public static CallBackTxtGaGs mCallBackTxtGaGs;
	private static final String MIME_TYPE_PLAIN_TEXT = "text/plain";
	/**
	 * Stays UTF-8 unless the plain-text branch in loadWebView replaces it.
	 */
	private String mTxtGaGsEncoding = CHARSET_UTF8;
	private WebView	webView;

	@Override
	@SuppressLint("NewApi")
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		overridePendingTransition(R.anim.wv_slide_right_in,
				android.R.anim.fade_in);
		setContentView(R.layout.wv_html_view);
		initializeActionBar(getSupportActionBar());

		// In test mode the layout is shown but no file is loaded.
		if (!isTestMode) {
			loadWebView();
		}
	}

	/**
	 * Finishes the activity when there is no intent; with an intent but no URI it first shows an
	 * error toast.
	 */
	private void loadWebView() {
		if (mIntent != null) {
			if (mUri != null) {
				webView = (WebView) findViewById(R.id.htmlViewer);
				citrix.android.webkit.WebView.setWebViewClient(webView, mWebviewClient);
				WebSettings webviewSettings = webView.getSettings();
				webviewSettings.setBuiltInZoomControls(true);
				webviewSettings.setSupportZoom(true);
				webviewSettings.setDisplayZoomControls(false);
				// TEXT_AUTOSIZING exists only from KitKat on, so older releases fall back to
				// NORMAL.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webviewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
				} else {
					webviewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				}
				webviewSettings.setLoadWithOverviewMode(true);
				webviewSettings.setUseWideViewPort(true);
				webviewSettings.setJavaScriptEnabled(false);

				/* save charset info in mTxtGaGsEncoding if mime type is plain txt and user locale is not English */
				if(!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
					String fileType = Intent.getType(mIntent);
					// Only an exact "text/plain" type triggers detection; other types leave the
					// default text encoding unset.
					if(fileType.equals(MIME_TYPE_PLAIN_TEXT)) {
						mTxtGaGsEncoding = getCharsetFromUri();
						webviewSettings.setDefaultTextEncodingName(mTxtGaGsEncoding);
					}
				}

				// When no detection ran, for example under an English locale, the callback still
				// receives UTF-8.
				if(mCallBackTxtGaGs != null) {
					mCallBackTxtGaGs.getTxtGaGsEncodingString(mTxtGaGsEncoding);
				}
				String url = mUri.toString();
				citrix.android.webkit.WebView.loadUrl(webView, url);
			} else {
				Toast.makeText(this, R.string.wv_page_error, Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Returning true means the WebView does not load any URL the page tries to navigate to, so the
	 * viewer stays on the opened file.
	 */
	android.webkit.WebViewClient mWebviewClient = new WebViewClient() {
	
		@Override
		public boolean ctx_shouldOverrideUrlLoading(WebView view, String myString) {
			return true;
		}
	};

	/**
	 * Opens a new stream on mUri just for the check; a missing file or a null stream leaves the
	 * result at UTF-8. The local variable shadows the field, so the field changes only through the
	 * caller's assignment.
	 */
	public String getCharsetFromUri() {
		String mTxtGaGsEncoding = CHARSET_UTF8;
		InputStream  inputStream = null;

		/* open file stream to get encoding
		*/
		try {
			inputStream  = ContentResolver.openInputStream(Activity.getContentResolver(this), mUri);
			if(inputStream  != null) {
				if(!isUtf8Charset(inputStream)) {
					mTxtGaGsEncoding = getDefaultTextCharset();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream .close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return mTxtGaGsEncoding;
	}

	/**
	 * Returns whether the whole stream decodes as UTF-8.
	 */
	public boolean isUtf8Charset(InputStream inputStream ) {

		BufferedReader bufferReader = null;
		boolean  isUTF8 = false;
		try {
			// REPORT makes a bad byte sequence throw a CharacterCodingException, which is an
			// IOException, instead of being replaced, so the catch below turns invalid UTF-8 into
			// false; any other read error also gives false.
			final CharsetDecoder charsetDecoder = Charset.forName(CHARSET_UTF8).newDecoder();
			charsetDecoder.onMalformedInput(CodingErrorAction.REPORT);
			charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			bufferReader = new BufferedReader(new InputStreamReader(inputStream , charsetDecoder));
			// Reads every line only to force the whole stream through the decoder; the text is
			// discarded.
			while (bufferReader.readLine() != null) {
			}
			isUTF8 = true;
		} catch (IOException e) {
			isUTF8 = false;
		}
		finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isUTF8;
	}

	/**
	 * Matches use exact Locale equality, so zh_CN gives GBK but zh_HK or plain zh falls through to
	 * windows-1252. Hebrew is checked under both "he" and the older "iw" code Java may report.
	 */
	public static String getDefaultTextCharset() {
		String charSet = "windows-1252";
		Locale loc = Locale.getDefault();
		if (Locale.SIMPLIFIED_CHINESE.equals(loc)) {
			charSet = "GBK";
		} else if (Locale.TAIWAN.equals(loc)) {
			charSet = "Big5";
		} else if (Locale.JAPANESE.equals(loc) || Locale.JAPAN.equals(loc)) {
			charSet = "Shift_JIS";
		} else if (Locale.KOREA.equals(loc) || Locale.KOREAN.equals(loc)) {
			charSet = "EUC-KR";
		} else if (loc.getLanguage().equals("he") || loc.getLanguage().equals("iw")) {
			charSet = "windows-1255";
		} else if (loc.getLanguage().equals("ar")) {
			charSet = "windows-1256";
		} else if (loc.getLanguage().equals("ru")) {
			charSet = "windows-1251";
		} else if (loc.getLanguage().equals("tr")) {
			charSet = "windows-1254";
		}
		return charSet;
	}

	/**
	 * Implemented by whoever assigns mCallBackTxtGaGs; loadWebView calls it with the chosen
	 * encoding name.
	 */
	public interface CallBackTxtGaGs {
		public void getTxtGaGsEncodingString(String encoding);
	}
}
