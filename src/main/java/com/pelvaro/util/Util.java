package com.pelvaro.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.Display;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.core.view.MotionEventCompat;

import citrix.android.content.pm.PackageManager;

import com.pelvaro.Log;
import com.pelvaro.browser.AboutDialogPreference;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.PreferencesActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.analytics.CrashlyticsUtil;
import com.pelvaro.browser.bookmark.WebAddress;
import com.pelvaro.browser.launchdarkly.FeatureFlags;
import com.pelvaro.browser.launchdarkly.LDJobService;
import com.pelvaro.browser.launchdarkly.LaunchDarkly;
import com.pelvaro.browser.logcollector.onAppBundleCollectedListener;
import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.common.activitylauncher.CtxIntentChooserActivityLauncher;
import com.pelvaro.common.activitylauncher.ResolverFragment;
import com.pelvaro.mdx.common.MDXDictionary;
import com.pelvaro.mdx.sdk.MDXProvider;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.tnpscommon.RatingTriggerManager;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {
    private static final String TAG = "Util";
    private static final String UTF_8_FORMAT = "filename*=UTF-8''";
    private static final String NORMAL_FORMAT = "filename=";
    private static final long EXTRA_TIME = 60000;
    private static final String OCTECT_STREAM = "application/octet-stream";
    private static final String UNKNOWN_MIME = "application/unknown";
    public static final String SECURE_MAIL_COMPOSE_ACTIVITY = "com.pelvaro.email.activity.MessageCompose";
    private static final String PACKAGE_SECURE_MAIL_ENTERPRISE = "com.pelvaro.mail";
    private static final String PACKAGE_SECURE_MAIL = "com.pelvaro.mail.droid";
    public static final String LOG_FILE_PATH = "/Secure Web.zip";

    @VisibleForTesting
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "com.pelvaro.browser.droid.default_channel";

    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "com.pelvaro.browser.droid.download_channel";

    private static final String PACKAGE_SECURE_MAIL_CIGNA = "com.pelvaro.mail.droid.cigna";
    private static final int USER_VAULT_LOCKED_STATUS = 4;
    private static final Set<String> SECURE_MAIL_PACKAGE_SET = new HashSet<String>();

    public static final int INIT_DOWNLOADS_JOB_ID = 1;
    static {
        SECURE_MAIL_PACKAGE_SET.add(PACKAGE_SECURE_MAIL);
        SECURE_MAIL_PACKAGE_SET.add(PACKAGE_SECURE_MAIL_CIGNA);
    }

    private static String base_version = "1.0.34";
    private static Pattern URL_PATTERN = Patterns.WEB_URL;
    private static final String NON_SHARED_USERNAME = "";
    /**
     * Private constructor
     */
    private Util() {
    }

    /**
    * @param text to be checked that it is not null and empty
    * @return true if text is null or empty, otherwise false
    */
    public static boolean isNullOrEmptyString(String text) {
        // Whitespace-only text counts as non-empty.
        return text == null || text.equals("");
    }

    /**
     * Checks whether or not there is an application in the Android system that can resolve <em>intent</em>
     */
    public static boolean isIntentCallable(Intent intent, Context context) {
        // MATCH_DEFAULT_ONLY limits matches to activities accepting CATEGORY_DEFAULT, the same set
        // startActivity can launch.
        List<ResolveInfo> list = PackageManager.queryIntentActivities(citrix.android.content.Context.getPackageManager(context),
                intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Share the current page to some other apps via intents
     * @param activity
     * @param subject
     * @param text
     * @return Status of share
     */
    public static boolean sharePage(final Activity activity, String subject, String text) {
        Intent intent = citrix.android.content.Intent.createObject(Intent.ACTION_SEND);
        citrix.android.content.Intent.setType(intent, "text/plain");
        citrix.android.content.Intent.putExtra(intent, android.content.Intent.EXTRA_TEXT, text);
        citrix.android.content.Intent.putExtra(intent, android.content.Intent.EXTRA_SUBJECT, subject);
        citrix.android.content.Intent.setFlags(intent, android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> list = PackageManager.queryIntentActivities(citrix.android.app.Activity.getPackageManager(activity),
                intent, 0);
        // The chooser starts the picked activity through the callback. Without any handler, a
        // toast is shown instead and false is returned.
        if(!list.isEmpty()) {
            CtxIntentChooserActivityLauncher.startActivity(activity, intent, new ResolverFragment.Callback() {
                @Override
                public void setIntent(Intent intent) {
                    citrix.android.app.Activity.startActivity(activity, intent);
                }
            });
            return true;
        }
        else {
            UserAlert.showToast(activity, R.string.no_app);
            return false;
        }
    }

    /**
     * Get the currently installed App (activity) versionName.
     * 
     * @return version String
     */
    public static String getAppVersion(Context context, String package_name) {
        String versionName = "";

        try {
            android.content.pm.PackageInfo packageInfo = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context), package_name, 0);
            versionName = packageInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.e(TAG, "In method getAppVersion() Package Not Found: " + package_name);
        }
        return versionName;
    }

    /**
     * Converts a DP size to PX size for the currently running device
     */
    public static int pxFromDp(Context context, float dp) {
        // The cast truncates rather than rounds: 10 dp at density 2.75 gives 27 px.
        return (int) (dp * citrix.android.content.Context.getResources(context).getDisplayMetrics().density);
    }

    /**
     * Checks if the current device is a tablet or a phone. Setting is based on bool.xml in values and values-sw600dp. isTab is hard-codeed in values and values-small, according the different screen size to set value.
     */
    public static boolean isTablet(Context context) {
        // Samsung DeX desktop mode counts as a tablet, whatever the resource qualifier says.
        if (isSamsungDexModeEnabled(context))
            return true;
        else return citrix.android.content.Context.getResources(context).getBoolean(R.bool.isTablet);
    }

    /**
     * Checks if a URL contains a scheme (e.g "http://" or "https://") and appends it to a URL that does not have it
     * @param urlText
     * @return urlText containg a valid scheme
     */
    public static String getWebStoreAddress(String urlText) {
        // Empty and blocked URLs are returned unchanged. Parse state 0 or an empty host returns
        // null.
        boolean shouldCheckURL = !TextUtils.isEmpty(urlText) && !UrlRestriction.isBlockedPage(urlText);
        if (shouldCheckURL) {
            WebAddress w_url = new WebAddress(urlText.trim());
            // Check for valid URL if url is not null
            if (w_url.getState() == 0 || w_url.getHost().length() == 0) {
                Log.d(TAG, "Invalid Url " + urlText);
                return null;
            } else {
                urlText = w_url.toString();
            }
        }
        return urlText;
    }

    /**
     *  Takes the first part out of the URL as Title
     *  @param urlText
     *  @return title
     */
    public static String getTitleFromUrl(String urlText) {

        int slashSlash = urlText.indexOf("//", 4) + 2;
        int start = slashSlash;
        int nextSlash = urlText.indexOf("/", slashSlash);
        int end = nextSlash == -1 ? urlText.length() :  nextSlash;

        return urlText.substring(start, end);
    }

    /**
     * Checks for Network Availability
     * return true if network is available else false
     */
    public static boolean isNetworkAvailable(Context context) {
        // Get the device's network connectivity status
        ConnectivityManager activeNetInfo = (ConnectivityManager) citrix.android.content.Context.getSystemService(context, Context.CONNECTIVITY_SERVICE);

        NetworkInfo connectivityInfo =  activeNetInfo.getActiveNetworkInfo();

        if (connectivityInfo != null && connectivityInfo.isConnected()) {
            return true;
        }

    return false;
    }

    /**
     * Encodes the host and port as a string using the given scheme of the current URL
     *
     * @param hostPort the host and port of the HTTP authentication request's server
     * @param scheme  the scheme of the protected server's URL
     * @return an 'http' HTTP auth string
     */
    public static String getSchemeHostPort(String hostPort, String scheme) {
        if(TextUtils.isEmpty(scheme)) {
            scheme = "http";
        }
        // Only a single colon is treated as host:port. Any other count leaves the port at -1 and
        // the host as the text before the first colon. A non-numeric port makes Integer.parseInt
        // throw NumberFormatException.
        String[] hostPortArray = hostPort.split(":");
        int port = hostPortArray.length == 2 ? Integer.parseInt(hostPortArray[1]) : -1;
        String host = hostPortArray[0];

        if(port == -1) {
            if("https".equalsIgnoreCase(scheme)) {
                port = 443;
            }
            else if("http".equalsIgnoreCase(scheme)) {
                port = 80;
            }
        }

        if(port == 443) {
            scheme = "https";
        }
        return scheme + "://" + host + ":" + port;
    }

    /**
     * Guesses canonical filename that a download would have.
     */
    public static final String guessFileName(String fullURL, String contentDisposition, String mimeType) {

        String filename = null;

        Log.d(TAG, "content desc : " + contentDisposition);

        // If we couldn't do anything with the hint, move toward the content disposition
        if (contentDisposition != null) {
            // Rewriting "filename*=UTF-8''" to "filename=" lets CONTENT_DISPOSITION_PATTERN pick
            // up the extended parameter, which it cannot match because of the '*'. The
            // percent-escapes left in the value are undone by URLDecoder further down.
            if (FeatureFlags.isIncorrectDownloadFileNameEnabled() &&
                    contentDisposition.contains(UTF_8_FORMAT))
                contentDisposition = contentDisposition.replace(UTF_8_FORMAT, NORMAL_FORMAT);

            Log.d(TAG, "fileName : " + filename);
            filename = Util.parseContentDisposition(contentDisposition);

            if (!TextUtils.isEmpty(filename)) {
                // Keeps only the part after the last '/', so a header value such as "dir/a.pdf"
                // becomes "a.pdf".
                final int index = filename.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = filename.substring(index);
                }
            }
        }

        // If all the other efforts don't work, try to use the last path component
        if (TextUtils.isEmpty(filename)) {
            String decodedURL = Uri.decode(fullURL);
            if (decodedURL != null) {
                int queryIndex = decodedURL.indexOf('?');
                // If there is a query string strip it
                if (queryIndex > 0) {
                    decodedURL = decodedURL.substring(0, queryIndex);
                }
                // A URL ending in '/' yields no name here, which leads to the generic name below.
                if (!decodedURL.endsWith("/")) {
                    int index = decodedURL.lastIndexOf('/') + 1;
                    if (index > 0) {
                        filename = decodedURL.substring(index);
                    }
                }
            }
        }

        // Finally, if couldn't get filename from URI, get a generic filename
        if (TextUtils.isEmpty(filename)) {
            filename = "downloadfile";
        }

        // Split filename between base and extension
        // Add an extension if filename does not have one
        String extension = null;

        // Splits at the first dot, not the last. "a.tar.gz" becomes base "a" and extension
        // ".tar.gz". Only the last segment ("gz") is checked against the MIME type, and a mismatch
        // replaces the whole ".tar.gz".
        int dotIndex = filename.indexOf('.');
        if (dotIndex < 0) {
            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension != null) {
                    extension = "." + extension;
                }
            }
            // If the MIME type has no known extension, text/html gets ".html", other text types
            // get ".txt" and everything else gets ".bin".
            if (extension == null) {
                if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    if (mimeType.equalsIgnoreCase("text/html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else {
                    extension = ".bin";
                }
            }
        } else {
            if (mimeType != null) {
                // Compare the last segment of the extension against the mime type.
                // If there's a mismatch, discard the entire extension.
                int lastDotIndex = filename.lastIndexOf('.');
                String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        filename.substring(lastDotIndex + 1));
                if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimeType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (extension != null) {
                        extension = "." + extension;
                    }
                }
            }
            if (extension == null) {
                extension = filename.substring(dotIndex);
            }
            filename = filename.substring(0, dotIndex);
        }

        try{
            // URLDecoder also turns '+' into a space. On an invalid escape the name is kept
            // undecoded and still passes through Uri.encode below.
            filename = URLDecoder.decode(filename, "utf-8");
        }
        catch(UnsupportedEncodingException uee){
            Log.e(TAG, "Unsupported encoding type.");
        }
        catch(IllegalArgumentException iae){
            // Keep the file name as it is when it contains an invalid escape sequence
            Log.e(TAG, "Invalid encoded file name.");
        }

        // The base name is decoded above and re-encoded here, so a space ends up as %20. The
        // extension is appended as is. For example, "my%20file" with mime "application/pdf" gives
        // "my%20file.pdf".
        return Uri.encode(filename) + extension;
    }

    /**
     * Group 2 captures an optional opening quote and the back-reference \2 requires the same
     * closing quote, so group 3 holds the bare name. For example, attachment; filename="a b.pdf"
     * yields a b.pdf. The greedy leading (.*) makes the last "filename=" in the header win. A
     * "filename*=" parameter never matches, because '*' sits between the word and '='.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile(
            "(.*)filename\\s*=\\s*(\"?)([^\"]*)\\2(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Parse the Content-Disposition HTTP Header.
     * This header provides a filename for content that is going to be
     * downloaded to the file system. We try our best to glean a name
     * from the content field.
     *
     * @param contentDisposition content disposition string
     *
     * @return filename possible filename for content.
     */
    public static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(3);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
        }
        return null;
    }

    /**
     * A method for browser to start Activity.
     * @param intent
     * @param context
     * @return true if intent was started, otherwise false
     */
    public  static boolean startActivity(Intent intent, Context context)    {
        List<ResolveInfo> list = PackageManager.queryIntentActivities(citrix.android.content.Context.getPackageManager(context),
                intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        // The catch covers a handler that disappears between the query and the launch. Both
        // failure paths show the same toast.
        if(list != null && list.size() > 0) {
            try {
                citrix.android.content.Context.startActivity(context, intent);
                return true;
            } catch (ActivityNotFoundException e) {
                UserAlert.showToast(context, R.string.no_app, android.widget.Toast.LENGTH_LONG);
            }
        }
        else {
            UserAlert.showToast(context, R.string.no_app, android.widget.Toast.LENGTH_LONG);
        }
        return false;
    }

    /**
     * Update the MimeType with extension for octet-stream and unknown.
     * @param fileName
     * @param mimeType
     * @return
     */
    public static String getUpdatedMimeType(String fileName, String mimeType) {
        // Falls back to the file extension when the type is generic or unknown to MimeTypeMap. If
        // the extension is unknown too, getMimeTypeFromExtension returns null, and that null
        // replaces the original type.
        if (OCTECT_STREAM.equals(mimeType) || UNKNOWN_MIME.equals(mimeType) ||
                !MimeTypeMap.getSingleton().hasMimeType(mimeType)) {
            if (!TextUtils.isEmpty(fileName)) {
                int index = fileName.lastIndexOf('.');
                if (index != -1) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            fileName.substring(index + 1));
                }
            }
        }
        return mimeType;
    }

    public static String sizeValueToString(long size) {
        // Zero and negative sizes return a bare "0" with no unit.
        if (size <= 0) {
            return String.format(Locale.getDefault(), "%d", 0);
        }

        float floatSize = size;

        float kbSize = (float) (floatSize / 1024.0);
        float mbSize = (float) (floatSize / (1024.0 * 1024.0));

        // Switches to MB from 1,048,576 bytes (1 MiB). 1,572,864 gives "1.5 MB" and 512,000 gives
        // "500.0 KB". Arabic locales go through String.format with %f, which prints six decimals
        // in locale digits.
        if ((int) mbSize > 0) {
            if (Locale.getDefault().getLanguage().equals("ar"))
                return String.format(Locale.getDefault(), "%f", mbSize) + " MB";
            else
                return String.valueOf(mbSize) + " MB";
        } else {
            if (Locale.getDefault().getLanguage().equals("ar"))
                return String.format(Locale.getDefault(), "%f", kbSize) + " KB";
            else
                return String.valueOf(kbSize) + " KB";
        }
    }
    
    public static String replaceLastOccurance(String  baseString, String matchString, String replaceString) {

    	// The search for matchString is limited to the part before the last '.', so the extension
    	// is never touched. "file(1).txt" with "(1)" and "(2)" gives "file(2).txt". baseString
    	// must contain a '.' and matchString must occur before it; otherwise an index of -1
    	// reaches substring and it throws StringIndexOutOfBoundsException.
    	int index = baseString.substring(0,baseString.lastIndexOf(".")).lastIndexOf(matchString);
    	
    	return baseString.substring(0, index) + replaceString + baseString.substring(index+matchString.length());
    	
    }

    public static boolean isValidUrl(String url)
    {
        // matches() requires the whole string to be a URL, so text with a URL embedded in it
        // fails.
        Matcher m = URL_PATTERN.matcher(url);
        return m.matches();
    }

    /**
     * Formats a duration as a localized, rounded number of hours, minutes or seconds.
     *
     * @param duration The time interval to format, in milliseconds.
     *
     * @return A localized string with the rounded hours, minutes or seconds.
     */
    public static CharSequence formatDuration(long duration, Context context) {
        int hours = 0, minutes = 0, seconds = 0;

        Resources res = citrix.android.content.Context.getResources(context);

        if (duration >= DateUtils.HOUR_IN_MILLIS) {
            // Adding half a unit rounds half up: 5,400,000 ms (90 minutes) gives 2 hours. The
            // branch is picked before rounding, so 59,500 ms stays in the seconds branch and
            // reports 60 seconds. Negative durations also fall into the seconds branch.
            hours = (int) ((duration + (DateUtils.HOUR_IN_MILLIS/2)) / DateUtils.HOUR_IN_MILLIS);
            return res.getQuantityString(R.plurals.duration_hours, hours, hours);
        } else if (duration >= DateUtils.MINUTE_IN_MILLIS) {
            minutes = (int) ((duration + (DateUtils.MINUTE_IN_MILLIS/2)) / DateUtils.MINUTE_IN_MILLIS);
            return res.getQuantityString(R.plurals.duration_minutes, minutes, minutes);
        } else {
            seconds = (int) ((duration + (DateUtils.SECOND_IN_MILLIS/2)) / DateUtils.SECOND_IN_MILLIS);
            return res.getQuantityString(R.plurals.duration_seconds, seconds, seconds);
        }
    }

    /**
     * Check if location service is enabled or not
     *
     * @param context Current AppContext
     * @return true if it is enabled or false
     */
    public static boolean isLocationServiceEnabled(Context context) {
        // Stays true when the LOCATION_MODE setting cannot be read.
        boolean enabled = true;
        try {
            int locationMode = Settings.Secure.getInt(citrix.android.content.Context.getContentResolver(context),
                    Settings.Secure.LOCATION_MODE);
            enabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        catch (Settings.SettingNotFoundException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        return enabled;
    }

    /**
     * Checks whether or not there is an application in the Android system that can resolve <em>intent</em> using
     * a special package manager
     *
     * @param intent
     * @return TRUE if there is an application able to handle given intent, FALSE otherwise
     */
    public static boolean isIntentResolved(Intent intent, android.content.pm.PackageManager packageManager) {
        List<ResolveInfo> list = PackageManager.queryIntentActivities(packageManager,
                intent, 0);
        if( list != null && list.size() > 0 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the y value of the pointer with the given id, or -1 if no such pointer
     * is found in the motion event (for example after the pointer has gone up).
     *
     * @param event
     * @param pointerId
     * @return The y value
     */
    public static float getMotionEventY(MotionEvent event, int pointerId) {
        final int pointerIndex = MotionEventCompat.findPointerIndex(event, pointerId);
        // -1 means the pointer is not in this event, for example after it has gone up.
        if(pointerIndex < 0) {
            return -1f;
        }
        return MotionEventCompat.getY(event, pointerIndex);
    }

    /**
     * Get the package name of the installed Secure Mail
     * @param mailIntent
     * @return
     */
    public static String getSecureMailPackage(Intent mailIntent, android.content.pm.PackageManager packageManager, boolean shouldConsiderEnterprise) {
        List<ResolveInfo> applist = PackageManager.queryIntentActivities(packageManager, mailIntent,
                 0);

        String packageName = null;

        if ((applist != null) && (applist.size() > 0)) {
            Iterator<ResolveInfo> foundActivities = applist.iterator();

            while (foundActivities.hasNext()) {
                ResolveInfo thisRowInfo = foundActivities.next();
                ActivityInfo activityInfo = thisRowInfo.activityInfo;
                String activityPackageName = activityInfo.packageName;

                // checking this activity is SecureMail
                if (SECURE_MAIL_PACKAGE_SET.contains(activityPackageName)
                        || (shouldConsiderEnterprise && activityPackageName.equalsIgnoreCase(PACKAGE_SECURE_MAIL_ENTERPRISE))) {
                    packageName = activityPackageName;
                    break;
                }
            }
        }
        return packageName;
    }

    /**
     * Get the UserAgent String to be used to mask the app
     * @param isMobileVersion whether the user agent should be of the mobile site; otherwise a desktop user agent is built.
     * @return
     */
    public static String getUserAgentString(boolean isMobileVersion) {
        Context context = MobileBrowserApplication.getCurrentApplicationContext();
        String appVersion = getAppVersion(context, "com.pelvaro.browser.droid");
        if(TextUtils.isEmpty(appVersion)) {
            // Falls back to base_version when the package version cannot be read.
            appVersion = base_version;
        }
        StringBuilder userAgentBuilder = new StringBuilder();

        userAgentBuilder.append(WebSettings.getDefaultUserAgent(context)).append(" ")
                .append(citrix.android.content.Context.getString(context, R.string.user_agent_suffix)).append("/")
                .append(appVersion);

        if(!isMobileVersion) {
            // Desktop mode replaces the contents of the first parentheses, keeping the brackets.
            // "(Linux; Android 11; Pixel)" becomes "(X11; Linux X86_64)".
            int replaceStart = -1, replaceEnd = -1;
            replaceStart = userAgentBuilder.indexOf("(");
            replaceEnd = userAgentBuilder.indexOf(")");
            if(replaceStart != -1 && replaceEnd != -1) {
                replaceStart++;
                userAgentBuilder.replace(replaceStart , replaceEnd, "X11; Linux X86_64");
            }

            replaceStart = userAgentBuilder.indexOf("Mobile");

            if(replaceStart != -1) {
                // Removes "Mobile" together with the following character
                userAgentBuilder.delete(replaceStart, replaceStart + 7);
            }

        }

        String userAgent = userAgentBuilder.toString();

        Log.d(TAG, "User agent : " + userAgent);

        return userAgent;

    }

    public static String getCurrentUser(Context context) {

        String userName = NON_SHARED_USERNAME;
        MDXDictionary userDict = MDXDictionary.find(context, "MDXUserDictionary");

        if (userDict != null) {
            userName = userDict.bundle.getString("UserName");
            // Falls back to NON_SHARED_USERNAME when the dictionary has no name, or when the app
            // is neither wrapped nor managed.
            if (TextUtils.isEmpty(userName) || !(MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged())) {
                userName = NON_SHARED_USERNAME;
            }
        }
        return userName;
    }

    public static String getEmailAddress(Context context) {
        String email = getCurrentUserEnrollmentEmail(context);
        if (TextUtils.isEmpty(email)) {
            email = MDXProvider.getXMSupportEmailAddress(context);
        }
        return email;
    }

    private static String getCurrentUserEnrollmentEmail(Context context){
        String email = null;
        MDXDictionary userDict = MDXDictionary.find(context, "MDXUserDictionary");

        if (userDict != null) {
            email = userDict.bundle.getString("mail");
            // The enrollment email is used only for wrapped or managed apps. Otherwise
            // getEmailAddress falls back to the support address.
            if( TextUtils.isEmpty(email) || !(MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged())){
                email = null;
            }
        }

        return email;
    }

    /**
     * Check if the device is in shared device mode or not.
     * @param context
     * @return true if in shared device mode else false
     */
    public static boolean isSharedDevice(Context context) {
        MDXDictionary userDict = MDXDictionary.find(context, "MDXUserDictionary");
        boolean isSharedDeviceMode = false;
        if (userDict != null) {
            isSharedDeviceMode = userDict.bundle.getBoolean("SharedDeviceEnabled");
            Log.d(TAG, "Is shared device = " + isSharedDeviceMode);
        }
        else {
            Log.d(TAG, "Is shared device = " + isSharedDeviceMode);
        }
        return isSharedDeviceMode;
    }

    /**
     * Gets the user specific db name
     * @param context
     * @param dbName
     * @return if in shared device then it return a user specific db name else gives the same db name
     * For shared device mode, the db name are in the format - userNameHashInHexadecimalFormat_dbName
     */
    public static String getUserSpecificDBName(Context context, String dbName) {
        if (isSharedDevice(context)) {
            // SHA-256 produces 32 bytes, so the prefix is 64 uppercase hex characters followed by
            // "_" and dbName.
            String userHash = getHashString(getCurrentUser(context));
            dbName =  userHash + "_" + dbName;
        }
        return dbName;
    }

    /**
     * Genetates a hash key for a given string
     * @param message
     * @return return a valid hash key
     */
    public static String getHashString(String message) {
        // Generate a hash using SHA-256
        MessageDigest sha = null;
        // Stays null when any step throws. A null message, for example, ends in the catch below.
        String hex = null;
        try {
            // Get an instance of SHA-256
            sha = MessageDigest.getInstance("SHA-256");
            // Update input string in message digest
            byte[] messageBytes = message.getBytes("UTF-8");
            sha.update(messageBytes, 0, messageBytes.length);

            byte[] hash = sha.digest();
            hex = bytesToHex(hash);
        }
        catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        return hex;
    }

    /**
     * Converts byte array into hexadecimal format
     * @param bytes
     * @return
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops sign extension. Byte -1 becomes 255, not -1, which would
            // give an out-of-range index after the shift. High nibble first: {0x0A, 0xFF} gives
            // "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts byte array into String object
     * @param bytes
     * @return
     */
    public static String convertBytesToString(byte[] bytes) {
        // NO_WRAP gives a single line without newline characters. Decoding with the same flag is
        // its counterpart.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Convert a String object into a byte array
     * @param text
     * @return
     */
    public static byte[] convertStringToBytes(String text) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        return Base64.decode(text, Base64.NO_WRAP);
    }

    /**
     * See {@link android.content.res.Resources#getDrawable(int)}
     */
    public static Drawable getDrawable(Context context, int id) {
        return citrix.android.content.Context.getResources(context).getDrawable(id, citrix.android.content.Context.getTheme(context));
    }
    /**
     * See {@link android.content.res.Resources#getColor(int)}
     */
    public static int getColor(Context context, int id) {
        return citrix.android.content.Context.getResources(context).getColor(id, citrix.android.content.Context.getTheme(context));
    }

    public static void enablePopups() {
        enablePopups(WebViewActivity.getBrowserApplication().isPopupEnabled());
    }

    public static void enablePopups(final boolean enablePopups) {
        // Only WebViews currently held in TabsCache are updated.
        for (WebView webview: TabsCache.instance().getCachedWebViews()) {
            final WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptCanOpenWindowsAutomatically(enablePopups);
        }
    }

    /**
     * Proxies for {@link android.content.ClipboardManager}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setPrimaryClip(String clipLabel, String clipText, Context context) {
        ClipboardManager clipboard = (ClipboardManager) citrix.android.content.Context.getSystemService(context, Context.CLIPBOARD_SERVICE);
        citrix.android.content.ClipboardManager.setPrimaryClip(clipboard, ClipData.newPlainText(clipLabel, clipText));
    }

    /**
     * Returns the width of the default display of an Activity
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static int getWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
    
    /**
     * Get the screen width of an Activity
     */
    public static int getScreenWidth(Activity activity) {
        return getWidth(activity);
    }

    public static String getUrlFromError(SslError error) {
        return error.getUrl();
    }

    public static boolean getSwitchPreferenceState(TwoStatePreference preference) {
        return preference.isChecked();
    }

    public static void setDisplayHomeAsUpEnabled(PreferencesActivity activity, boolean enabled) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /*This is to make the API available in AlertDialog class*/
    public static AlertDialog showAlertDialog(Context context, String title, String message , boolean isCancelable , String buttonTitle ,DialogInterface.OnClickListener buttonClickListener){
        AlertDialog.Builder alertDialogBuilder = null;

        alertDialogBuilder = new AlertDialog.Builder(context).
                setMessage(message).
                setCancelable(isCancelable).
                setPositiveButton(buttonTitle, buttonClickListener);
        // The title is omitted when it is null or empty.
        if(title != null && !title.equals("")) {
            alertDialogBuilder.setTitle(title);
        }
        return alertDialogBuilder.show();
    }

    public static AlertDialog showAlertDialog(Context context, final String title, int alertMessageResId,
                                              final android.content.DialogInterface.OnClickListener positiveButtonListener,
                                              final android.content.DialogInterface.OnClickListener negativeButtonListener,
                                              android.content.DialogInterface.OnDismissListener dismissListener,
                                              String positiveButtonTitle,
                                              String negativeButtonTitle){

        UserAlert.logAlertDialog(alertMessageResId);

        String message  = citrix.android.content.Context.getString(context, alertMessageResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).
                setTitle(title).
                setMessage(message).
                setPositiveButton(positiveButtonTitle, positiveButtonListener).
                setNegativeButton(negativeButtonTitle, negativeButtonListener).
                setOnDismissListener(dismissListener);

        return builder.show();
    }

    public static void setDisplayZoomControls(WebSettings settings , boolean enabled){
        settings.setDisplayZoomControls(enabled);
    }

    /**
     * One minute (EXTRA_TIME, 60000 ms) longer than the feature refresh interval.
     */
    private static final long TIME_PERIOD = LaunchDarkly.LAUNCH_DARKLY_FEATURE_REFRESH_TIME + EXTRA_TIME;

    private static final int JOB_ID = 0;

    /**
     * Schedules LDJobService to run periodically every LAUNCH_DARKLY_FEATURE_REFRESH_TIME + EXTRA_TIME.
     */
    public static void scheduleLDJob(Context context) {
        boolean isJobScheduled = scheduleJob(context, JOB_ID, TIME_PERIOD);

        if (isJobScheduled) {
            Log.i(TAG, "LDJobService scheduled");
        }
        else {
            Log.i(TAG, "LDJobService not scheduled");
        }

    }

    /**
     * Sets the job info and schedules it
     *
     * @param context
     * @param jobId it is unique for a job under the application
     *
     * @return whether the job was scheduled or not
     */
    public static boolean scheduleJob(Context context, int jobId, long jobPeriod) {
        // The job always targets LDJobService, whatever jobId is passed. Scheduling again with the
        // same id replaces the pending job instead of adding one.
        ComponentName serviceComponent = new ComponentName(context, LDJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR);
        // The platform enforces a minimum interval for periodic jobs, and persisting the job
        // across reboots needs the RECEIVE_BOOT_COMPLETED permission.
        builder.setPeriodic(jobPeriod);
        builder.setPersisted(true);  // keep the job across device reboots

        JobScheduler jobScheduler = (JobScheduler) citrix.android.content.Context.getSystemService(context, Context.JOB_SCHEDULER_SERVICE);
        int result = jobScheduler.schedule(builder.build());
        boolean isJobScheduled = result == JobScheduler.RESULT_SUCCESS;
        return isJobScheduled;
    }

    /*
     *   Return true if the build version ends with DEV
     */
    public static boolean isDevBuild() {
        // Compares a fixed literal, so with the value shown this always returns false.
        return  "21.10.0-5".endsWith("DEV");
    }

    public static void writeToCrashlytics(String tag, String message, MobileBrowserApplication context) {
        if (context.isCrashlyticsEnabled()) {
            crashlytics.log(tag + " : " + message);
        }
    }

    /**
     * This is initialized when Util itself is initialized, so FirebaseCrashlytics.getInstance()
     * runs on first use of any Util member. Firebase must already be set up by then.
     */
    private static final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public static boolean isSamsungDexModeEnabled(Context context) {
        Configuration configuration = citrix.android.content.Context.getResources(context).getConfiguration();
        try {
            Class<?> configurationClass = configuration.getClass();
            // Reads the static SEM_DESKTOP_MODE_ENABLED constant (the object argument is ignored
            // for a static field) and compares it with this configuration's semDesktopModeEnabled
            // value. Equal values mean DeX desktop mode. Any reflection failure, including the
            // fields not existing on this device, falls through to false.
            if (configurationClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configurationClass)
                    == configurationClass.getField("semDesktopModeEnabled").getInt(configuration)) {
                return true;
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
        }
        return false;
    }

    public static boolean isInstalledOnDevice(Context context, String packageID) {
        android.content.pm.PackageManager pm = citrix.android.content.Context.getPackageManager(context);
        boolean installed  = false;
        if (packageID != null) {
            try {
                PackageManager.getPackageInfo(pm, packageID, 0);
                installed = true;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // Do not show logs here
            }
        }
        return installed;
    }

    private static boolean isActivityAccessible(Context context, String packageName, String activityName) {
        android.content.pm.PackageManager pm = citrix.android.content.Context.getPackageManager(context);
        ComponentName cn = new ComponentName(packageName, activityName);
        boolean accessible = false;
        try {
            // Accessible means the activity is exported and its enabled setting is exactly
            // COMPONENT_ENABLED_STATE_ENABLED. The DEFAULT state, reported when the setting was
            // never changed at runtime, counts as not accessible. A missing package or activity
            // also yields false.
            ActivityInfo activityInfo = PackageManager.getActivityInfo(pm, cn, 0);
            int state = PackageManager.getComponentEnabledSetting(pm, cn);
            boolean enabled = state == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            if(activityInfo.exported &&  enabled) {
                accessible = true;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            //Activity is not installed on the device
        }

        return accessible;
    }

    public static boolean isSecureMailConfigured(Context context) {
        return isSecureMailInstalled(context) && isActivityAccessible(context, PACKAGE_SECURE_MAIL, SECURE_MAIL_COMPOSE_ACTIVITY);
    }


    public static boolean isSecureMailInstalled(Context context) {
        return isInstalledOnDevice(context, PACKAGE_SECURE_MAIL);
    }
    public static void getSupportBundle(Context context, final onAppBundleCollectedListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filesPath = citrix.android.content.Context.getFilesDir(context).getAbsolutePath();
                String path = filesPath + LOG_FILE_PATH;
                File supportFile = CtxLog.zipLogFiles(path);
                callback.onAppBundleGenerated(supportFile);
            }
        }).start();
    }

    public static ProgressDialog createProgressDialog(final Context context, String message, DialogInterface.OnCancelListener listener, boolean isCancelable) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
        progressDialog.setOnCancelListener(listener);
        return progressDialog;
    }

    public static String getFeedbackInformationString(Context context){
        StringBuilder feedback_information = new StringBuilder();

        feedback_information.append(citrix.android.content.Context.getString(context, R.string.aboutMyDevicePrefix)).append("\n");
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildBoard)).append(Build.BOARD);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildBrand)).append(Build.BRAND);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildCPUABI)).append(Build.CPU_ABI);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildCPUABI2)).append(Build.CPU_ABI2);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildDevice)).append(Build.DEVICE);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildDisplay)).append(Build.DISPLAY);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildFingerPrint)).append(Build.FINGERPRINT);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildHardware)).append(Build.HARDWARE);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildID)).append(Build.ID);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildManufacturer)).append(Build.MANUFACTURER);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildModel)).append(Build.MODEL);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildProduct)).append(Build.PRODUCT);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoBuildType)).append(Build.TYPE);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.androidVersionPrefix));
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoVersionIncremental)).append(Build.VERSION.INCREMENTAL);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoVersionRelease)).append(Build.VERSION.RELEASE);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoVersionSDK)).append(Build.VERSION.SDK_INT);
        feedback_information.append(getMemoryInformationString(context));
        android.content.pm.PackageManager pm = citrix.android.content.Context.getPackageManager(context);
        boolean multiTouch =  PackageManager.hasSystemFeature(pm, android.content.pm.PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.otherFeaturePrefix));
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoMultiTouch)).append(multiTouch ? citrix.android.content.Context.getString(context, R.string.infoValueTrue) : citrix.android.content.Context.getString(context, R.string.infoValueFalse));
        boolean multiTouchDistinct =  PackageManager.hasSystemFeature(pm, android.content.pm.PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.deviceInfoMultiTouchDistinct)).append(multiTouchDistinct ? citrix.android.content.Context.getString(context, R.string.infoValueTrue) : citrix.android.content.Context.getString(context, R.string.infoValueFalse));
        feedback_information.append(citrix.android.content.Context.getString(context, R.string.citrixReceiverVersionPrefix)).append(AboutDialogPreference.getFormatedCrForAndroidWithVersion(context));
        return feedback_information.toString();
    }

    private static String getMemoryInformationString(Context context) {
        ActivityManager am = (ActivityManager) citrix.android.content.Context.getSystemService(context, Context.ACTIVITY_SERVICE);
        if (am != null) {
            int memorClass = am.getMemoryClass();
            int largeMemoryClass = am.getLargeMemoryClass();

            StringBuilder memoryInformation = new StringBuilder(citrix.android.content.Context.getString(context, R.string.deviceMemoryInformationPrefix));
            memoryInformation.append(citrix.android.content.Context.getString(context, R.string.deviceInfoMemoryClass)).append(memorClass);
            // This line always reports the true string.
            memoryInformation.append(citrix.android.content.Context.getString(context, R.string.deviceInfoLargeMemoryRequested)).append(citrix.android.content.Context.getString(context, R.string.infoValueTrue));
            memoryInformation.append(citrix.android.content.Context.getString(context, R.string.deviceInfoLargeMemoryClass)).append(largeMemoryClass);

            return memoryInformation.toString();
        }
        return "";
    }

    public static Intent getMailIntent(String address, String text, String subject) {
        Intent emailIntent = citrix.android.content.Intent.createObject(Intent.ACTION_SEND);

        citrix.android.content.Intent.setType(emailIntent, "*/*");

        if (address != null)
            citrix.android.content.Intent.putExtra(emailIntent, Intent.EXTRA_EMAIL,
                    new String[]{address});

        if (subject != null)
            citrix.android.content.Intent.putExtra(emailIntent, Intent.EXTRA_SUBJECT, subject);

        if (text != null)
            citrix.android.content.Intent.putExtra(emailIntent, Intent.EXTRA_TEXT, text);

        citrix.android.content.Intent.addFlags(emailIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        return emailIntent;
    }

    public static void startCrashlytics(Context context) {

        // To update last crash time
        if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
            long currentTime = System.currentTimeMillis();
            // A crash in the previous run is recorded against the current user as the last crash
            // time.
            RatingTriggerManager.getInstance().updateLastCrashTime(currentTime, context, getCurrentUser(context));
        }

        // To send custom keys to Crashlytics
        Log.d(TAG, "Crashlytics started");
        CrashlyticsUtil.addCustomKeysWithCrashlytics(context);
    }

    public static void startService(Context context, Class<?> serviceClazz) {
        Log.d(TAG, "Starting service : " + serviceClazz.getSimpleName());
        // From Oreo on, a service started this way must call startForeground promptly or the
        // system stops it.
        if (Util.isOreoOrAbove())  {
            citrix.android.content.Context.startForegroundService(context, citrix.android.content.Intent.createObject(context, serviceClazz));
        }
        else {
            citrix.android.content.Context.startService(context, citrix.android.content.Intent.createObject(context, serviceClazz));
        }
    }

    public static boolean isOreoOrAbove() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroidROrAbove() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static synchronized boolean isUELockedAndHasEncryptionKeys(Context context) {
        boolean userVaultLocked = false;
        if (MDXProvider.isThisAppWrapped(context)) {
            // The vault counts as locked only when the app is wrapped, the required keys are
            // missing and the status equals USER_VAULT_LOCKED_STATUS. The method is synchronized
            // on Util.class, so concurrent callers cannot post duplicate logon notifications in
            // parallel.
            if (!MDXProvider.hasRequiredKeys(context) && MDXProvider.getUEVaultStatus(context) == USER_VAULT_LOCKED_STATUS) {
                 userVaultLocked = true;
             }
        }
        // Queries MDXProvider again only for logging, whether or not the app is wrapped.
        Log.d(TAG, "HasRequiredKeys: " + MDXProvider.hasRequiredKeys(context) + ", User Vault Status: " + MDXProvider.getUEVaultStatus(context));

        if (userVaultLocked) {
            MDXProvider.createWorxHomeLogonNotification(context);
        }
        return userVaultLocked;
    }

    /**
     * Method to rewrite ctxmobilebrowser / ctxmobilebrowsers scheme URL to 'http' / 'https' web URL scheme
     * @param urlString URL to rewrite
     * @return Updated URL
     */
    public static String rewriteCtxmobilebrowserUrl(String urlString, Context context) {
        if (!TextUtils.isEmpty(urlString)) {
            Uri uri = Uri.parse(urlString);
            String schemeName = uri.getScheme();
            if ("ctxmobilebrowser".equalsIgnoreCase(schemeName)) {
                urlString = rewriteUrlAndSendGAEvent(uri, "ctxmobilebrowser", "http", "ctxmobilebrowser", context);
            } else if ("ctxmobilebrowsers".equalsIgnoreCase(schemeName)) {
                urlString = rewriteUrlAndSendGAEvent(uri, "ctxmobilebrowsers", "https", "ctxmobilebrowsers", context);
            }
        }
        return urlString;
    }

    /**
     * Checks whether the URL uses the ctxmobilebrowser or ctxmobilebrowsers scheme
     * @param urlString URL to check
     */
    public static boolean isCtxScheme(String urlString) {
        if (!TextUtils.isEmpty(urlString)) {
            Uri uri = Uri.parse(urlString);
            if (uri != null) {
                String schemeName = uri.getScheme();
                if ("ctxmobilebrowser".equalsIgnoreCase(schemeName) || "ctxmobilebrowsers".equalsIgnoreCase(schemeName)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Update scheme of URL and send the scheme detail as an analytics event
     * @param uri URL
     * @param fromSchemeName ctxmobilebrowser or ctxmobilebrowsers
     * @param toSchemeName http or https
     * @param action Scheme name
     * @return Updated URL
     */
    private static String rewriteUrlAndSendGAEvent(Uri uri, String fromSchemeName, String toSchemeName, String action, Context context) {
        if (uri != null) {
            Log.i(TAG, "Rewriting " + fromSchemeName +  " scheme");
            // buildUpon keeps authority, path, query and fragment, swapping only the scheme. Every
            // rewrite sends one analytics event.
            String updatedUrl = uri.buildUpon().scheme(toSchemeName).build().toString();
            AnalyticsHelper.sendEvent("URLCategory", "Rewrite CtxMobileBrowser Scheme", action, -1, context);
            return updatedUrl;
        }
        return null;
    }

    public static boolean isFedRampCustomer(Context context) {
        boolean isFedRampCustomer = false;
        if (MDXProvider.isThisAppWrapped(context) || MdxWorx.isManaged()) {
            isFedRampCustomer = MDXProvider.isCustomerUsGovt(context);
        }
        return isFedRampCustomer;
    }

    public static String getDomainFromEmail(String email) {
        String domain =  "";
        if (!TextUtils.isEmpty(email)) {
            int index = email.lastIndexOf('@');
            if (index != -1 && (index < (email.length()-1))) {
                domain = email.substring(index + 1);
            }
        }
        return domain;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(final Context context, final CharSequence name,
                                                 final String notificationChannelId, int notificationImportance) {
        if (isOreoOrAbove()) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            Log.d(TAG, "Creating channel: " + name);
            NotificationChannel channel = new NotificationChannel(notificationChannelId, name, notificationImportance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = citrix.android.content.Context.
                    getSystemService(context, NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates ProgressDialog
     */
    public static ProgressDialog createProgressDialog(final Context context, String message, int theme,
                                                      DialogInterface.OnCancelListener onCancelListener,
                                                      boolean isCancelable) {
        ProgressDialog progressDialog = new ProgressDialog(context, theme);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
        progressDialog.setOnCancelListener(onCancelListener);
        return progressDialog;
    }

    public static String getDefaultNotificationChannelId() {
        return DEFAULT_NOTIFICATION_CHANNEL_ID;
    }

    public static String getDownloadNotificationChannelId() {
        return DOWNLOAD_NOTIFICATION_CHANNEL_ID;
    }

}
