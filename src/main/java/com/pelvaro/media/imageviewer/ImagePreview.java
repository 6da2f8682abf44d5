/*
 * Shows one image full-screen in a WebView by filling an HTML template and loading it as inline
 * data. It reads the EXIF orientation from an absolute-path extra and maps it to an angle string.
 * It HTML-escapes the rewritten image URI and the raw URI text, then puts them into the template's
 * placeholders. The template's script scales the image to fit while keeping its aspect ratio, and
 * rescales on each resize or orientation change. WebView state is saved and restored with the
 * activity's instance state, and SSL errors go to a client that proceeds only for loopback errors.
 */
package com.pelvaro.media.imageviewer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import citrix.android.content.Intent;

import citrixSuper.android.webkit.WebViewClient;

import com.pelvaro.Log;
import com.pelvaro.common.activitylauncher.CtxIntentChooserActivity;
import com.pelvaro.media.R;
import com.pelvaro.media.server.Utils;

import java.io.IOException;

public class ImagePreview extends CtxIntentChooserActivity {
	
	private static final String TAG = "ImagePreview";
	
	/**
	 * Marker strings swapped in with String.replace, which is literal, so the asterisks are not
	 * treated as regex characters.
	 */
	private static final String srcIdentifier = "**-1**";
	private static final String altIdentifier = "**-2**";
	/**
	 * Used with replaceAll, so it is read as a regex; "angle" holds no metacharacters.
	 */
	private static final String angleIdentifier = "angle";
	private static final String absPath = "abs_path";
	
	/**
	 * The image starts hidden and is shown only after handleImageSize has sized it. The natural
	 * size is captured once, when both dimensions are non-zero, so later rescales start from the
	 * original size and not a shrunk one. Example: a 2000x1000 image in a 400x800 body gives ratio
	 * min(0.2, 0.8) = 0.2, so it is drawn at 400x200. An image smaller than the body keeps its own
	 * size.
	 */
	private static String htmlTemplate = "<!DOCTYPE html>" +
			"<html>" +
			"<head>" +
			"<meta name=\"viewport\" content=\"initial-scale=1,width=device-width\">" +
			" <script type=\"text/javascript\"> " +
			"var realWidth = null; " +
			"var realHeight = null;" +
			"window.addEventListener('DOMContentLoaded', function() {start();}, true); " +
			"function start() {" +
			"var supportsOrientationChange = \"onorientationchange\" in window; var orientationEvent = supportsOrientationChange ? \"orientationchange\" : \"resize\"; " +
			"addEventListener(orientationEvent, function() {handleImageSize(); }, false); " +
			"handleImageSize(); } " +
			"function handleImageSize() {" +
			"var img = document.getElementsByTagName(\"img\"); " +
			"var maxHeight = document.body.clientHeight; "+
			"var maxWidth = document.body.clientWidth; " +
			"if (realWidth === null && realHeight === null && img[0].width!=0 && img[0].height!=0) { "+
			"realWidth = img[0].width; " +
			"realHeight = img[0].height; }" +
			" var obj = calculateAspectRatioFit(realWidth, realHeight, maxWidth, maxHeight);" +
			"if(obj.height!=0 && obj.width!=0){ img[0].height = obj.height; img[0].width = obj.width;}" +
			" img[0].style.display = \"inline\"; " +
			"} " +
			"function calculateAspectRatioFit(srcWidth, srcHeight, maxWidth, maxHeight) { " +
			"var ratio = Math.min(maxWidth / srcWidth, maxHeight / srcHeight); " +
			"if (ratio !== 0 && (srcWidth > maxWidth || srcHeight > maxHeight)) { " +
			"return { width: Math.floor(srcWidth * ratio), height: Math.floor(srcHeight * ratio) }; } else { " +
			"return { width: Math.floor(srcWidth), height: Math.floor(srcHeight) }; } }" +
			"</script>" +
			"<style type=\"text/css\">" +
			"html,body,.wrapper{" +	"height: 100%;" + "width : 100%;" +	"}" +
			".wrapper {" + "display: table;" + "position: absolute;" + "text-align: center;" + "}" +
			".main {" +	"display: table-cell;" + "vertical-align: middle;" + "}" +
			"img {" +"max-width: 100%;" + "max-height: 100%;" +	"margin-left: auto;" +"margin-right: auto;" + "}" +
			"</style>" +
			"</head>" +
			"<body>" +
			"<div class=\"wrapper\">" +
			"<div class=\"main\">" +
			"<img src='"+srcIdentifier+"' alt=\""+altIdentifier+"\"/ style=\"display:none\">" +
			"</div> " +
			"</div>" +
			"</body>" +
			"</html>";

	/**
	 * Assigned in onMAMCreate; the save and restore hooks dereference it, so they rely on creation
	 * having run first.
	 */
	WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
		overridePendingTransition(R.anim.wv_slide_right_in, android.R.anim.fade_in);
		setContentView(R.layout.wv_image_view);
		initializeActionBar(getSupportActionBar());

		webView = (WebView)findViewById(R.id.picture);
		WebSettings webviewSettings = webView.getSettings();
		// The client is installed before any load, so its SSL hook covers the page and the image
		// request.
		citrix.android.webkit.WebView.setWebViewClient(webView, new CtxWebViewClient());
		webviewSettings.setBuiltInZoomControls(true);
		webviewSettings.setSupportZoom(true);
		webviewSettings.setDisplayZoomControls(false);
		webviewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webviewSettings.setLoadWithOverviewMode(true);
		webviewSettings.setUseWideViewPort(true);
		// Needed for the template's sizing script; without it the image would stay at
		// display:none.
		webviewSettings.setJavaScriptEnabled(true);
		if (mIntent != null) {
			String mimeType = Intent.getType(mIntent);
			String mAbsPath = Intent.getStringExtra(mIntent, absPath);
			if (mUri != null) {
				
				// 1 is ExifInterface.ORIENTATION_NORMAL. It stays in place when there is no
				// absolute path or reading throws. A file without the tag yields
				// ORIENTATION_UNDEFINED, which also maps to "0".
				int value = 1;
				try {
					if(mAbsPath != null) {
					ExifInterface exif = new ExifInterface(mAbsPath);
					value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);
				   }
				} catch (IOException e) {
					// Failure is only logged, and the page is still built with the current value.
					Log.w(TAG, "IO Exception while fetching the Exif orientation");
				}
				String htmlString = htmlTemplate.replaceAll(angleIdentifier,  getRotation(value));
				// Both values are escaped because src sits in single quotes and alt in double
				// quotes, and the escape covers both quote kinds. Example: "a'b" becomes
				// "a&apos;b".
				htmlString = htmlString.replace(srcIdentifier, escapeHtmlAttribute(getImageLocation(mUri, mimeType)));
				htmlString = htmlString.replace(altIdentifier, escapeHtmlAttribute(getAlternateName(mUri)));
				citrix.android.webkit.WebView.loadData(webView, htmlString, "text/html", "UTF-8");
				webView.setBackgroundColor(Color.BLACK);
				webView.setBackgroundResource(R.color.app_transparent_color);				
			} else {
				// Reached when an intent exists but has no Uri; the WebView then stays empty. With
				// no intent at all, neither a page nor a toast is shown.
				Toast.makeText(this, R.string.wv_image_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onMAMSaveInstanceState(Bundle outState) {
		super.onMAMSaveInstanceState(outState);
		webView.saveState(outState);
	}
	
	@Override
	protected void ctx_onRestoreInstanceState (Bundle savedInstanceState) {
		super.ctx_onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}
	
	/**
	 * The alt text is the full URI string, escaped by the caller.
	 */
	private String getAlternateName(Uri uri) {
		return uri.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies every other character
	 * unchanged. Example: "x&y<" becomes "x&amp;y&lt;", and an empty string returns empty.
	 */
	private static String escapeHtmlAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Delegates entirely to Utils.getRewrittenUri with this activity as context; the resulting URI
	 * becomes the img src.
	 */
	private String getImageLocation(Uri uri, String mimeType) {
		return Utils.getRewrittenUri(uri, mimeType, this, true).toString();
	}
	
	/**
	 * Maps an EXIF orientation code to degrees as a string. Rotate 270 becomes "-90". The flip
	 * codes map to their rotation part only: horizontal gives "0", vertical "180", transpose "90"
	 * and transverse "-90". Undefined or unknown codes give "0".
	 */
	private String getRotation(int value) {
		String angle = "0";
		switch (value) {
		case ExifInterface.ORIENTATION_NORMAL:
			angle = "0";
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			angle = "90";
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			angle = "180";
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			angle = "-90";
			break;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
		  	angle = "0";
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			angle = "180";
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			angle = "90";
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			angle = "-90";
			break;
		case ExifInterface.ORIENTATION_UNDEFINED:
			angle = "0";
			break;
		default:
			angle = "0";
			break;
		}
		return angle;
	}


	/**
	 * Static nested, so it holds no reference to the activity.
	 */
	private static class CtxWebViewClient extends WebViewClient {
		public CtxWebViewClient () {
			super();
		}

		@Override
		public void ctx_onReceivedSslError(android.webkit.WebView view, 
				SslErrorHandler handler, SslError error) {
			// Every error that Utils does not classify as loopback is cancelled, and the request
			// that raised it fails to load.
			if (Utils.isLoopbackSSLError(error)) {
				handler.proceed();
			} else {
				handler.cancel();
			}
		}
	}
}
