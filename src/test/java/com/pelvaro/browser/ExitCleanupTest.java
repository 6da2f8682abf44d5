package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;

import com.pelvaro.browser.downloads.DownloadManager;
import com.pelvaro.browser.downloads.Downloads;
import com.pelvaro.start.BrowserHost;
import com.pelvaro.util.Credentials;
import com.pelvaro.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** Leaving the browser with private browsing on, the user-switch wipe and the quit provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExitCleanupTest.WebViewLocationGrants.class)
public class ExitCleanupTest {

    /** Plays the WebView's store of the origins allowed to use the location (the host has none). */
    @Implements(GeolocationPermissions.class)
    public static class WebViewLocationGrants {
        static final Set<String> sAllowed = new HashSet<String>();
        private static final GeolocationPermissions sInstance = new GeolocationPermissions();

        @Implementation
        protected static GeolocationPermissions getInstance() {
            return sInstance;
        }

        @Implementation
        protected void allow(String origin) {
            sAllowed.add(origin);
        }

        @Implementation
        protected void clearAll() {
            sAllowed.clear();
        }
    }
    private ActivityController<Activity> mController;

    @After
    public void tearDown() {
        WebViewClientBase.clearCredentials();
        ((MobileBrowserApplication) RuntimeEnvironment.getApplication()).writePrivateBrowsing(false);
    }

    private Activity start(String address) throws Exception {
        mController = BrowserHost.start(address);
        return mController.get();
    }

    private static void signIn(Activity activity, String host) {
        WebView webView = BrowserHost.webView(BrowserHost.root(activity));
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler(), host, "realm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("user");
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void leavingWithPrivateBrowsingWipesCookiesAndSignIns() throws Exception {
        ((MobileBrowserApplication) RuntimeEnvironment.getApplication()).writePrivateBrowsing(true);
        Activity activity = start("https://private.example.com/");
        CookieManager.getInstance().setCookie("https://private.example.com/", "session=1");
        signIn(activity, "private.example.com");
        GeolocationPermissions.getInstance().allow("https://private.example.com");
        assertFalse(WebViewClientBase.sCredentials.isEmpty());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(WebViewClientBase.sCredentials.isEmpty());
        assertTrue(WebViewLocationGrants.sAllowed.isEmpty());
    }

    @Test
    public void closingTheBrowserWithoutPrivateBrowsingKeepsTheCookies() throws Exception {
        start("https://example.com/");
        CookieManager.getInstance().setCookie("https://example.com/", "session=3");

        mController.pause().stop().destroy();
        assertTrue(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void userLogOffWipesBrowsingDataAndNotifications() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = start("https://shared.example.com/");
        CookieManager.getInstance().setCookie("https://shared.example.com/", "session=2");
        signIn(activity, "shared.example.com");
        HashMap<String, Credentials> credentials = new HashMap<String, Credentials>();
        credentials.put("realm", new Credentials("user", "secret"));
        new DownloadManager(context.getContentResolver(), context.getPackageName())
                .insertPasswords(credentials, "https://shared.example.com/report.pdf");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new NotificationCompat.Builder(context, Util.getDefaultNotificationChannelId())
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("report.pdf").build());

        Message dictionaryChanged = Message.obtain();
        dictionaryChanged.what = 65537;
        new MobileBrowserApplication.UserChangeHandler().handleMessage(dictionaryChanged);
        ShadowLooper.idleMainLooper();

        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(WebViewClientBase.sCredentials.isEmpty());
        try (Cursor passwords = context.getContentResolver().query(Downloads.Impl.PASSWORDS_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, passwords.getCount());
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void userSwitchQuitsThroughTheQuitProviderAndTheNextStartRestoresIt() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        ComponentName quitProvider = new ComponentName(context, AppQuitProvider.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packageManager.getComponentEnabledSetting(quitProvider));

        MobileBrowserApplication.restartApp(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(quitProvider));

        MobileBrowserApplication.resetApp(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, packageManager.getComponentEnabledSetting(quitProvider));
    }
}
