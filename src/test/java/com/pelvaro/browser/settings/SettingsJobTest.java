package com.pelvaro.browser.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.PreferenceExporterActivity;
import com.pelvaro.browser.PreferenceImporterActivity;
import com.pelvaro.browser.PreferencesActivity;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.homepage.HomePageProviderHelper;
import com.pelvaro.browser.R;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.common.activitylauncher.CtxIntentFilter;
import com.pelvaro.common.activitylauncher.PreferredActivityItem;
import com.pelvaro.common.activitylauncher.PreferredActivityParser;
import com.pelvaro.start.BrowserHost;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings and export and import of settings, from the screen the browser's menu opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private static PreferencesActivity openSettings(Activity browser) {
        shadowOf(browser).clickMenuItem(R.id.menuItemSettings);
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        BrowserHost.settle(settings);
        return settings;
    }

    /** Clicks the header with this title, as the user taps it in the header list. */
    private static void clickHeader(PreferencesActivity settings, int titleRes) {
        ListView headers = settings.getListView();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            if (settings.getString(titleRes).equals(headers.getAdapter().getItem(i).toString())
                    || ((android.preference.PreferenceActivity.Header) headers.getAdapter().getItem(i)).titleRes == titleRes) {
                shadowOf(headers).performItemClick(i);
                BrowserHost.settle(settings);
                return;
            }
        }
        throw new AssertionError("no header " + settings.getString(titleRes));
    }

    private static Fragment pane(Activity settings) {
        return settings.getFragmentManager().getFragments().get(settings.getFragmentManager().getFragments().size() - 1);
    }

    private static void clickPreference(PreferenceFragment fragment, int keyRes) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        String key = fragment.getString(keyRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void confirm(Activity pane, int buttonId) {
        pane.findViewById(buttonId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserHost.settle(pane);
    }

    private static int count(Activity activity, String where) {
        try (Cursor cursor = activity.getContentResolver().query(BookmarkAndFeatureContentProvider.CONTENT_URI,
                null, where, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void popupSwitchAndClearData() throws Exception {
        Activity browser = BrowserHost.start("https://example.com/").get();
        WebView tab = BrowserHost.webView(BrowserHost.root(browser));
        AutoCompleteTextView addressBar = browser.findViewById(R.id.urlEditText);
        addressBar.setText("https://visited.example/");
        addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        BrowserHost.settle(browser);
        addressBar.setText("visited");
        BrowserHost.settle(browser);
        assertEquals("https://visited.example/", addressBar.getAdapter().getItem(0));
        ContentValues bookmark = new ContentValues();
        bookmark.put("url", "https://kept.example/");
        bookmark.put("isBookmark", 1);
        browser.getContentResolver().insert(BookmarkAndFeatureContentProvider.CONTENT_URI, bookmark);
        CookieManager.getInstance().setCookie("https://example.com/", "session=1");
        MobileBrowserApplication app = (MobileBrowserApplication) browser.getApplication();
        boolean popups = app.isPopupEnabled();

        PreferencesActivity settings = openSettings(browser);
        clickHeader(settings, R.string.advancedSettingsPreference);
        PreferenceFragment advanced = (PreferenceFragment) pane(settings);
        clickPreference(advanced, R.string.DisablePopupKey);
        assertEquals(!popups, app.isPopupEnabled());
        assertEquals(!popups, tab.getSettings().getJavaScriptCanOpenWindowsAutomatically());

        clickPreference(advanced, R.string.manageDataPreferenceKey);
        BrowserHost.settle(settings);
        Activity clearData = settings;
        confirm(clearData, R.id.clearHistory);
        assertEquals(0, count(clearData, "url = 'https://visited.example/'"));
        assertEquals(1, count(clearData, "isBookmark = 1"));
        assertTrue(shadowOf(tab).wasClearHistoryCalled());
        addressBar.setText("visited.");
        BrowserHost.settle(browser);
        assertEquals(0, addressBar.getAdapter().getCount());
        confirm(clearData, R.id.clearCache);
        assertTrue(shadowOf(tab).wasClearCacheCalled());
        confirm(clearData, R.id.clearUsernamePassword);
        assertTrue(shadowOf(tab).wasClearFormDataCalled());
        confirm(clearData, R.id.clearCookies);
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"));
        confirm(clearData, R.id.clearAllData);
        assertEquals(1, count(clearData, "isBookmark = 1"));
    }

    @Test
    public void aboutLegalPrivacyAndClearDefaults() throws Exception {
        Activity browser = BrowserHost.start("https://example.com/").get();
        PreferredActivityParser parser = PreferredActivityParser.getInstance(browser.getApplicationContext());
        parser.addPreferredActivity(new PreferredActivityItem("com.example.viewer/.View", new CtxIntentFilter(), 0));
        PreferencesActivity settings = openSettings(browser);

        clickHeader(settings, R.string.aboutPreferenceTitle);
        String about = ((TextView) pane(settings).getView().findViewById(R.id.aboutText)).getText().toString();
        assertTrue(about, about.contains("21.10.0-5"));

        clickHeader(settings, R.string.legalNoticesPreferenceTitle);
        WebView legal = pane(settings).getView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/legal_notice_license.htm", shadowOf(legal).getLastLoadedUrl());
        settings.getAssets().open("legal_notice_license.htm").close();

        clickHeader(settings, R.string.legalNoticesPrivacyPolicyTitle);
        WebView privacy = pane(settings).getView().findViewById(R.id.web_view);
        String policy = settings.getString(R.string.privacy_policy_html_file_url);
        assertEquals(policy, shadowOf(privacy).getLastLoadedUrl());
        settings.getAssets().open(policy.substring("file:///android_asset/".length())).close();

        clickHeader(settings, R.string.clearDefaults);
        assertTrue(parser.getList().isEmpty());
    }

    /** The exported file goes to the mail app, and importing that file restores the settings. */
    @Test
    public void exportedSettingsGoToTheMailAppAndImportBack() throws Exception {
        Activity browser = BrowserHost.start("https://example.com/").get();
        ContentResolver resolver = browser.getContentResolver();
        BookmarkProviderWrapper.insertBookmark(resolver, "Kept", "https://kept.example/", new byte[] {1, 2, 3}, true);
        HomePageProviderHelper.insertOrUpdateHomePage(resolver, "Home", "https://home.example/", null, false);
        MobileBrowserApplication app = (MobileBrowserApplication) browser.getApplication();
        app.writePopupOption(false);
        Intent mailAction = new Intent("com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.pelvaro.mail.droid";
        mailApp.activityInfo.name = "com.pelvaro.email.activity.SendAutomaticMessageActivity";
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(mailAction, mailApp);

        PreferencesActivity settings = openSettings(browser);
        clickHeader(settings, R.string.export_settings_title);
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.actioSheetListView);
        sheet.getAdapter().getView(0, null, sheet).performClick();
        Activity exporter = Robolectric.buildActivity(PreferenceExporterActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        BrowserHost.settle(exporter);
        Intent mail = shadowOf(exporter).getNextStartedActivity();
        assertEquals("com.pelvaro.mail.droid", mail.getComponent().getPackageName());
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);

        resolver.delete(BookmarkAndFeatureContentProvider.CONTENT_URI, null, null);
        app.writePopupOption(true);
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream");
        ActivityInfo importerInfo = browser.getPackageManager().resolveActivity(open, 0).activityInfo;
        assertEquals(PreferenceImporterActivity.class.getName(), importerInfo.name);
        // The permission that guards the importer is one this app defines.
        assertEquals(browser.getPackageName(), browser.getPackageManager().getPermissionInfo(importerInfo.permission, 0).packageName);
        Activity importer = Robolectric.buildActivity(PreferenceImporterActivity.class, open).setup().get();
        BrowserHost.settle(importer);
        assertFalse(app.isPopupEnabled());
        try (Cursor kept = resolver.query(BookmarkAndFeatureContentProvider.CONTENT_URI, null, "isBookmark = 1", null, null)) {
            assertTrue(kept.moveToFirst());
            assertEquals("Kept", kept.getString(kept.getColumnIndex("label")));
            assertEquals("https://kept.example/", kept.getString(kept.getColumnIndex("url")));
            assertArrayEquals(new byte[] {1, 2, 3}, kept.getBlob(kept.getColumnIndex("favicon")));
        }
        assertEquals("https://home.example/", HomePageProviderHelper.getHomePage(resolver).getUrl());
    }

    /** A settings file that is not valid JSON ends the importer with its error. */
    @Test
    public void importOfAMalformedFileEndsTheImporter() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SecureWeb_Settings.worxweb");
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"mBookMarkList\": [");
        }
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
        Activity importer = Robolectric.buildActivity(PreferenceImporterActivity.class, open).setup().get();
        assertTrue(importer.isFinishing());
    }
}
