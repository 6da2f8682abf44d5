/*
 * Turns a web view download request into a queued download. When HTTP traffic is disabled, it
 * first asks the user to confirm a plain-HTTP download. It then rebuilds and encodes the URL,
 * attaches cookies, user agent and MIME type, and picks a file name and a destination in the app's
 * download directory. Finally it adds any cached credentials for the host and enqueues the
 * request. Failures show a download-failed toast instead of throwing to the caller.
 */
package com.pelvaro.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.WebAddress;
import com.pelvaro.browser.downloads.DownloadManager;
import com.pelvaro.util.Credentials;
import com.pelvaro.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class WebViewDownloadManager
{
    private static final String TAG = "WebViewDownloadManager";
    /**
     * Name of the app-private directory passed to getDir; shared devices add a per-user
     * subdirectory under it.
     */
    private static final String DOWNLOAD_DIRECTORY = "downloads";

    /**
     * Start a download manager for the downloading preference
     *
     * @param url                Url to be used for downloading a content
     * @param mimeType           Mime type of the request
     * @param userAgent          User agent
     * @param contentDisposition Content disposition
     * @param context            Current context
     */
    static void startDownload(final String url, final String mimeType, final String userAgent, final String contentDisposition, final Context context)
    {
        downloadRequestAlertDialog(context, url, userAgent, contentDisposition, mimeType);
    }

    private static void downloadRequestAlertDialog(final Context context, final String url, final String userAgent,
        final String contentDisposition, final String mimeType)
    {
        if (url.startsWith("http://") && WebViewActivity.getBrowserApplication().disableHttpTraffic())
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(R.string.security_warning);
            alertDialogBuilder.setMessage(R.string.file_download_warning_message);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setPositiveButton(android.R.string.yes, (dialog, which) ->
                {
                    try
                    {
                        downloadRequest(context, url, userAgent, contentDisposition, mimeType);
                    }
                    catch (IOException e1)
                    {
                        UserAlert.showToast(context, R.string.downloadFailed);
                        Log.e(TAG, e1.getMessage());
                    }
                }
            );

            alertDialogBuilder.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel());
            alertDialogBuilder.show();
        }
        else
        {
            try
            {
                downloadRequest(context, url, userAgent, contentDisposition, mimeType);
            }
            catch (IOException e)
            {
                UserAlert.showToast(context, R.string.downloadFailed);
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private static void downloadRequest(Context context, String url, String userAgent,
            String contentDisposition,
            String mimeType)
            throws IOException
    {
        String downloadUrl;
        DownloadManager.Request request;
        try
        {
            WebAddress requestUrl = new WebAddress(url);
            // A parsed address with state 0 is treated as unusable and ends the request with a
            // toast.
            if (requestUrl.getState() == 0)
            {
                UserAlert.showToast(context, R.string.downloadFailed);
                return;
            }
            requestUrl.setPath(encodePath(requestUrl.getPath()));
            downloadUrl = requestUrl.toString();
            request = new DownloadManager.Request(Uri.parse(downloadUrl));
        }
        catch (IllegalArgumentException e)
        {
            UserAlert.showToast(context, R.string.downloadFailed);
            Log.e(TAG, "" + e.getMessage());
            return;
        }

        // Cookies are looked up for the URL as given, before any scheme is added below.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (!Util.isNullOrEmptyString(cookies))
        {
            request.addRequestHeader("Cookie", cookies);
        }
        if(!Util.isNullOrEmptyString(mimeType))
        {
            request.setMimeType(mimeType);
        }
        if (!Util.isNullOrEmptyString(userAgent))
        {
            request.addRequestHeader("User-Agent", userAgent);
        }


        // A trailing semicolon is dropped before the file name is guessed, e.g. "attachment;
        // filename=a.pdf;" becomes "attachment; filename=a.pdf".
        if (!TextUtils.isEmpty(contentDisposition) && contentDisposition.endsWith(";"))
        {
            contentDisposition = contentDisposition.substring(0, contentDisposition.length() - 1);
        }

        String name = Util.guessFileName(url, contentDisposition, mimeType);
        File downloadDirectory = getUserDownloadDirectory(context);
        Uri destinationUri = Uri.withAppendedPath(Uri.fromFile(new File(downloadDirectory.getCanonicalPath())), name);
        request.setDestinationUri(destinationUri);
        request.setNotificationVisibility(1);

        if (!url.startsWith("http://") && ! url.startsWith("https://"))
        {
            url = "http://" + url;
        }
        Uri requestUri = Uri.parse(url);
        // getPort returns -1 when the URL names no port, so the key can start as "example.com:-1"
        // before Util.getSchemeHostPort combines it with the scheme.
        String hostAndPort = requestUri.getHost() + ":" + requestUri.getPort();
        hostAndPort = Util.getSchemeHostPort(hostAndPort, requestUri.getScheme());

        HashMap<String, Credentials> credMap = null;
        if (!TextUtils.isEmpty(hostAndPort))
        {
            credMap = WebViewClientBase.sCredentials.get(hostAndPort);
        }
        Log.d(TAG, "Enqueing download for url=" + url);
        UserAlert.showToast(context, R.string.startingDownloadToast);
        DownloadManager downloadManager = new DownloadManager(citrix.android.content.Context.getContentResolver(context),
                citrix.android.content.Context.getPackageName(context));
        // Cached credentials are handed to the download manager before the request is queued.
        if (credMap != null)
        {
            downloadManager.insertPasswords(credMap, url);
        }
        downloadManager.enqueue(request);
    }

    public static File getUserDownloadDirectory(final Context context)
    {
        File dir = citrix.android.content.Context.getDir(context, DOWNLOAD_DIRECTORY, 0);
    	// On a shared device each user gets a subdirectory named by a hash of the current user.
    	// The result of mkdir is ignored, so an existing directory is simply reused.
    	if (Util.isSharedDevice(context))
        {
            File userDirectoryPath = new File(dir, Util.getHashString(Util.getCurrentUser(context)));
            userDirectoryPath.mkdir();
            return userDirectoryPath;
        }
        else
        {
        	return dir;
        }
    }

    /*
     * formats a path into the correct encoding
     */
	private static String encodePath(String path)
	{
		// Only '[', ']' and '|' are percent-encoded, using the lowercase hex of the character
		// code: '[' becomes %5b, ']' becomes %5d and '|' becomes %7c. Every other character,
		// including an existing '%', is copied unchanged.
		char chars[] = path.toCharArray();
		StringBuilder sb = new StringBuilder("");
		for (char c : chars)
		{
			if ((c == '[') || (c == ']') || (c == '|'))
			{
				sb.append('%');
				sb.append(Integer.toHexString(c));
			}
			else
			{
				sb.append(c);
			}
		}

		return sb.toString();
	}

}
