package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelvaro.browser.downloadsui.DownloadList;
import com.pelvaro.start.BrowserHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** Downloads, the link and image context menu, links handed to other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinksAndDownloadsTest.FocusNodeWebView.class)
public class LinksAndDownloadsTest {

    /** Plays the WebView's answer to requestFocusNodeHref: the href of the pressed node. */
    @Implements(WebView.class)
    public static class FocusNodeWebView extends ShadowWebView {
        @Implementation
        protected void requestFocusNodeHref(Message hrefMsg) {
            WebView.HitTestResult node = getHitTestResult();
            hrefMsg.getData().putString("url", (node.getType() == WebView.HitTestResult.EMAIL_TYPE ? "mailto:" : "") + node.getExtra());
            hrefMsg.sendToTarget();
        }
    }

    private ActivityController<Activity> mController;
    private HttpServer mServer;
    private final AtomicReference<String> mAuthorization = new AtomicReference<String>();
    private final AtomicReference<String> mCookie = new AtomicReference<String>();

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/files/")) {
                mAuthorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
                mCookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            }
            byte[] body = "report body".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!"HEAD".equals(exchange.getRequestMethod())) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        WebViewClientBase.clearCredentials();
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private Activity start(String address) throws Exception {
        mController = BrowserHost.start(address);
        return mController.get();
    }

    private static WebView webView(Activity activity) {
        return BrowserHost.webView(BrowserHost.root(activity));
    }

    /** Long-presses the node the WebView reports and picks the sheet's option with that title. */
    private static void pickFromContextMenu(Activity activity, int type, String extra, int title) throws Exception {
        WebView webView = webView(activity);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        webView.createContextMenu(new ContextMenuBuilder(activity));
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView options = (ListView) sheet.findViewById(R.id.actioSheetListView);
        ListAdapter adapter = options.getAdapter();
        String wanted = activity.getString(title);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, options);
            if (BrowserHost.visibleTexts(row).contains(wanted)) {
                row.performClick();
                settleBackground();
                return;
            }
        }
        throw new AssertionError(wanted + " is not offered");
    }

    private static void settleBackground() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void installMailApps(String... packages) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter mail = new IntentFilter(Intent.ACTION_VIEW);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addCategory(Intent.CATEGORY_BROWSABLE);
        mail.addDataScheme("mailto");
        for (String pkg : packages) {
            ComponentName component = new ComponentName(pkg, pkg + ".Compose");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).exported = true;
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, mail);
        }
    }

    @Test
    public void pageDownloadCarriesTheSitesCookieAndSignInAndIsListed() throws Exception {
        Activity activity = start(url("/list"));
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler(), "127.0.0.1:" + mServer.getAddress().getPort(), "files");
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) signIn.findViewById(R.id.username)).setText("user");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret");
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        CookieManager.getInstance().setCookie(url("/files/report.txt"), "session=42");

        shadowOf(webView).getDownloadListener().onDownloadStart(url("/files/report.txt"), "TestAgent",
                "attachment; filename=report.txt;", "text/plain", 11);

        Context context = RuntimeEnvironment.getApplication();
        File file = new File(WebViewDownloadManager.getUserDownloadDirectory(context), "report.txt");
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals("report body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("session=42", mCookie.get());
        assertEquals("Basic dXNlcjpzZWNyZXQ=", mAuthorization.get());

        shadowOf(activity).clickMenuItem(R.id.menuItemDownloads);
        Intent listIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadList.class.getName(), listIntent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(DownloadList.class, listIntent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.download_list);
        View first = rows.getAdapter().getView(0, null, rows);
        assertTrue(BrowserHost.visibleTexts(first).contains("report.txt"));
    }

    @Test
    public void contextMenuOpensCopiesSharesAndMailsLinksAndViewsImages() throws Exception {
        installMailApps("com.example.mail");
        Activity activity = start(url("/page"));
        pickFromContextMenu(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, url("/linked"), R.string.Main_MenuOpenNewTab);
        assertEquals(url("/linked"), BrowserHost.loadedUrl(activity));

        pickFromContextMenu(activity, WebView.HitTestResult.IMAGE_TYPE, url("/picture.png"), R.string.Main_MenuCopyImageUrl);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url("/picture.png"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pickFromContextMenu(activity, WebView.HitTestResult.IMAGE_TYPE, url("/picture.png"), R.string.Main_MenuViewImage);
        assertEquals(url("/picture.png"), BrowserHost.loadedUrl(activity));

        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(notes).exported = true;
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(notes, send);
        pickFromContextMenu(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, url("/linked"), R.string.Main_MenuShareLinkUrl);
        Intent shared = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(url("/linked"), shared.getStringExtra(Intent.EXTRA_TEXT));

        pickFromContextMenu(activity, WebView.HitTestResult.EMAIL_TYPE, "someone@example.com", R.string.Main_MenuSendEmail);
        Intent mail = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("mailto:someone@example.com", mail.getDataString());
    }

    @Test
    public void mailLinksGoToTheMailAppsThroughTheChooser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installMailApps("com.example.mailone", "com.example.mailtwo");
        Activity activity = start(url("/contact"));
        WebView webView = webView(activity);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
        ShadowLooper.idleMainLooper();

        Fragment chooser = activity.getFragmentManager().findFragmentByTag(
                com.pelvaro.common.activitylauncher.ResolverFragment.class.getCanonicalName());
        assertNotNull(chooser);
        ListView apps = (ListView) chooser.getView().findViewById(R.id.wv_resolver_list_view);
        assertEquals(2, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, 0);
        View justOnce = chooser.getView().findViewById(R.id.wv_just_once);
        if (justOnce != null && justOnce.isShown()) {
            justOnce.performClick();
        }
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("mailto:someone@example.com", started.getDataString());
        assertNotNull(started.getComponent());
        assertEquals(url("/contact"), BrowserHost.loadedUrl(activity));
    }

    @Test
    public void mapsLinksGoToTheMapsAppOnlyWhenItIsInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = start(url("/directions"));
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String maps = "https://maps.google.com/?q=Main+Street";

        assertFalse(client.shouldOverrideUrlLoading(webView, maps));
        assertNull(shadowOf(app).getNextStartedActivity());

        ComponentName mapsApp = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapsApp).exported = true;
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapsApp, view);

        assertTrue(client.shouldOverrideUrlLoading(webView, maps));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", started.getPackage());
        assertEquals(maps, started.getDataString());
    }
}
