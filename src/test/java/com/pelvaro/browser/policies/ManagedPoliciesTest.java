package com.pelvaro.browser.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.CookieManager;

import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.standin.mam.ManagementAppSettings;
import com.pelvaro.start.BrowserHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app starts managed by the management app's stand-in (the settings are in place
 * before Robolectric creates MobileBrowserApplication), applies its policies and takes changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedPoliciesTest {
    private static final String BLOCK_PAGE = "file:///android_asset/blocked.html";
    private static File settings;

    @BeforeClass
    public static void manage() throws Exception {
        settings = File.createTempFile("mam-settings", ".json");
        write("MDX", "false", "https://home.example/", "-.*blocked.*");
        System.setProperty(ManagementAppSettings.SETTINGS_PROPERTY, settings.getPath());
        SdkTestState.trustManagementApp();
    }

    @After
    public void restore() throws Exception {
        write("MDX", "false", "https://home.example/", "-.*blocked.*");
        SdkTestState.reset();
    }

    @AfterClass
    public static void unmanage() {
        System.clearProperty(ManagementAppSettings.SETTINGS_PROPERTY);
        SdkTestState.untrustManagementApp();
        settings.delete();
    }

    private static void write(String accountType, String disableCookies, String homePage, String restrictions) throws Exception {
        String policies = "{\"DisableCookies\":\"" + disableCookies + "\",\"WorxWebHomePageURL\":\"" + homePage + "\","
                + "\"WorxWebURLRestrictions\":\"" + restrictions + "\","
                + "\"WorxWebPreloadBookmarks\":\"work,Intranet,https://intranet.example/\"}";
        Files.write(settings.toPath(), ("{\"appResourceId\":\"42\",\"accountType\":\"" + accountType + "\","
                + "\"policies\":" + policies + ",\"mdmPolicies\":" + policies + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managedStartAppliesThePoliciesAndPushedChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebViewActivity activity = (WebViewActivity) BrowserHost.start(null).get();
        assertEquals("https://home.example/", BrowserHost.loadedUrl(activity));
        assertTrue(CookieManager.getInstance().acceptCookie());
        String bookmark = null;
        for (int i = 0; i < 100 && bookmark == null; i++) {
            Thread.sleep(20);
            try (Cursor cursor = app.getContentResolver().query(BookmarkAndFeatureContentProvider.CONTENT_URI,
                    new String[]{"url"}, "isPolicyBookmark = 1 AND isBookmark = 1 AND isFolder = 0", null, null)) {
                bookmark = cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        assertEquals("https://intranet.example/", bookmark);

        write("MDX", "true", "https://home.example/", "-.*other.*");
        ManagementAppSettings.settingsChanged(app);
        idle();

        assertFalse(CookieManager.getInstance().acceptCookie());
        activity.loadAddress("https://other.example/", false);
        assertEquals(BLOCK_PAGE, BrowserHost.loadedUrl(activity));
    }

    @Test
    public void revokeBroadcastMakesAnMdmAccountFetchItsPoliciesAgain() throws Exception {
        write("MDM", "false", "https://home.example/", "-.*blocked.*");
        ActivityController<Activity> controller = BrowserHost.start("https://new.example/");
        WebViewActivity activity = (WebViewActivity) controller.get();
        assertEquals("https://new.example/", BrowserHost.loadedUrl(activity));

        write("MDM", "false", "https://home.example/", "-.*new.*");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pelvaro.intent.action.DEVICE_REVOKED_OR_UNENROLLED"));
        idle();
        controller.pause().resume();
        BrowserHost.settle(activity);

        activity.loadAddress("https://new.example/", false);
        assertEquals(BLOCK_PAGE, BrowserHost.loadedUrl(activity));
    }

    @Test
    public void blockedAddressShowsTheBlockPageAndARewriteRuleRewrites() throws Exception {
        Activity activity = BrowserHost.start("https://www.blocked.example/page").get();
        assertEquals(BLOCK_PAGE, BrowserHost.loadedUrl(activity));
        activity.getAssets().open(BLOCK_PAGE.substring("file:///android_asset/".length())).close();

        activity = BrowserHost.start("ctxmobilebrowsers://open.example/page?q=1").get();
        assertEquals("https://open.example/page?q=1", BrowserHost.loadedUrl(activity));
    }
}
