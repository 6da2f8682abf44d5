package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelvaro.browser.policies.UrlRestriction;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.browser.tabs.TabsPhone;
import com.pelvaro.start.BrowserHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The browser's navigation driven through the launcher as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserNavigationJobsTest.FindingWebView.class)
public class BrowserNavigationJobsTest {

    /** Robolectric's web view, plus the find-in-page calls (which it drops) recorded. */
    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        String lastFind;
        WebView.FindListener findListener;
        final List<Boolean> findNext = new ArrayList<Boolean>();

        @Implementation
        protected void findAllAsync(String find) {
            lastFind = find;
        }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }

        @Implementation
        protected void findNext(boolean forward) {
            findNext.add(forward);
        }
    }

    @After
    public void tearDown() {
        UrlRestriction.parse("", RuntimeEnvironment.getApplication());
        TabsCache.instance().clearAll();
    }

    private static WebViewActivity start(String address) throws Exception {
        return (WebViewActivity) BrowserHost.start(address).get();
    }

    private static void type(Activity activity, String text) {
        AutoCompleteTextView addressBar = activity.findViewById(R.id.urlEditText);
        addressBar.setText(text);
        addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        BrowserHost.settle(activity);
    }

    private static WebView webView(Activity activity) {
        return BrowserHost.webView(BrowserHost.root(activity));
    }

    /** Opens the popup menu of an action-bar button and taps the item (which must be shown and enabled). */
    private static MenuItem tapMenu(Activity activity, int buttonId, int itemId) {
        activity.findViewById(buttonId).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        assertTrue(item.isVisible() && item.isEnabled());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        BrowserHost.settle(activity);
        return item;
    }

    private static void pressBack(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** Opens the phone tab list from the tabs button; the caller acts on it, then hands its result back. */
    private static TabsPhone openTabList(Activity activity) {
        activity.findViewById(R.id.tabs_menu_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabsPhone.class.getName(), started.getComponent().getClassName());
        TabsPhone tabs = Robolectric.buildActivity(TabsPhone.class, started).setup().get();
        tabs.getIntent().putExtra("requestIntent", started);
        return tabs;
    }

    private static void returnFromTabList(Activity activity, TabsPhone tabs) {
        assertTrue(tabs.isFinishing());
        shadowOf(activity).receiveResult((Intent) tabs.getIntent().getParcelableExtra("requestIntent"),
                shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        BrowserHost.settle(activity);
    }

    private static void tapNewTab(TabsPhone tabs) {
        ((Toolbar) tabs.findViewById(R.id.bottom_toolbar)).getMenu().performIdentifierAction(R.id.menuItemNewTab, 0);
    }

    private static void newTabFromList(Activity activity) {
        TabsPhone tabs = openTabList(activity);
        tapNewTab(tabs);
        returnFromTabList(activity, tabs);
    }

    /** The tab list's views (thumbnail, close button) that stand for the tab with this id. */
    private static <T extends View> T tabView(TabsPhone tabs, Class<T> kind, int tabId) {
        List<View> found = new ArrayList<View>();
        collect(tabs.findViewById(R.id.openTabsView), tabId, found);
        for (View view : found) {
            if (kind.isInstance(view) && (kind == ImageButton.class) == (view instanceof ImageButton)) {
                return kind.cast(view);
            }
        }
        throw new AssertionError("No view for tab " + tabId);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void typedAddressIsCheckedLoadedAndSuggestedAndOtherTextIsSearched() throws Exception {
        WebViewActivity activity = start("https://example.com/start");
        UrlRestriction.parse("-.*blocked\\.example\\.com", activity);

        type(activity, "  example.org/page ");
        assertEquals("http://example.org/page", BrowserHost.loadedUrl(activity));

        type(activity, "blocked.example.com/x");
        assertEquals(activity.getString(R.string.blocked_page_url), BrowserHost.loadedUrl(activity));

        type(activity, "hello world");
        assertEquals("http://www.google.com/m?q=hello+world", BrowserHost.loadedUrl(activity));

        AutoCompleteTextView addressBar = activity.findViewById(R.id.urlEditText);
        addressBar.setText("example.o");
        BrowserHost.settle(activity);
        ListAdapter suggestions = addressBar.getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("http://example.org/page", suggestions.getItem(0));
    }

    @Test
    public void backForwardReloadStopBackKeyAndExitPrompt() throws Exception {
        WebViewActivity activity = start("https://example.com/start");
        type(activity, "example.org/page");
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory("https://example.com/start");
        shadowOf(webView).pushEntryToHistory("http://example.org/page");

        activity.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.findViewById(R.id.forward).performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        ArrayList<View> reload = new ArrayList<View>();
        BrowserHost.root(activity).findViewsWithText(reload, activity.getString(R.string.strReload),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        reload.get(0).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        reload.get(0).performClick();
        assertEquals(activity.getString(R.string.stopping), ShadowToast.getTextOfLatestToast());

        pressBack(activity);
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        pressBack(activity);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.askBeforeExitSingleTabMessage), shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabListOpensSwitchesAndClosesTabsUpToTheLimit() throws Exception {
        WebViewActivity activity = start("https://example.com/first");
        WebView first = webView(activity);

        newTabFromList(activity);
        WebView second = webView(activity);
        assertNotSame(first, second);
        assertEquals(2, TabsCache.instance().getTabCount());
        type(activity, "example.net/second");
        assertEquals("http://example.net/second", BrowserHost.loadedUrl(activity));

        TabsPhone tabs = openTabList(activity);
        tabView(tabs, ImageView.class, first.getId()).performClick();
        returnFromTabList(activity, tabs);
        assertSame(first, webView(activity));
        assertEquals("https://example.com/first", ((TextView) activity.findViewById(R.id.urlEditText)).getText().toString());

        tabs = openTabList(activity);
        tabView(tabs, ImageButton.class, second.getId()).performClick();
        assertEquals(1, TabsCache.instance().getTabCount());
        tabs.onBackPressed();
        returnFromTabList(activity, tabs);
        assertSame(first, webView(activity));

        for (int open = 1; open < WebViewActivity.MAX_ALLOWED_TABS; open++) {
            newTabFromList(activity);
        }
        assertEquals(WebViewActivity.MAX_ALLOWED_TABS, TabsCache.instance().getTabCount());
        tabs = openTabList(activity);
        tapNewTab(tabs);
        assertFalse(tabs.isFinishing());
        assertEquals(activity.getString(R.string.max_tab_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletTabStripOpensSwitchesAndClosesTabs() throws Exception {
        WebViewActivity activity = start("https://example.com/first");
        WebView first = webView(activity);
        activity.findViewById(R.id.tablet_addtab).performClick();
        type(activity, "example.org/second");
        LinearLayout strip = activity.findViewById(R.id.tablet_tabbar);
        assertEquals(2, strip.getChildCount());
        assertEquals("http://example.org/second", BrowserHost.loadedUrl(activity));
        View second = strip.getChildAt(1);
        assertTrue("the new tab is drawn beside the first", second.getLeft() > 0 && second.getRight() <= strip.getMeasuredWidth());

        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick();
        assertSame(first, webView(activity));
        ((ViewGroup) strip.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(1, strip.getChildCount());
        assertEquals(1, TabsCache.instance().getTabCount());
        assertSame(first, webView(activity));

        View newTab = activity.findViewById(R.id.tablet_addtab);
        while (strip.getChildCount() < 6) {
            newTab.performClick();
            BrowserHost.settle(activity);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View close = ((ViewGroup) strip.getChildAt(5)).getChildAt(1);
        int[] closeAt = new int[2], newTabAt = new int[2];
        close.getLocationOnScreen(closeAt);
        newTab.getLocationOnScreen(newTabAt);
        assertTrue("the newest tab's Close shows left of New tab", closeAt[0] >= 0 && closeAt[0] + close.getWidth() <= newTabAt[0]);
        close.performClick();
        assertEquals(5, strip.getChildCount());
    }

    @Test
    public void currentPageBecomesHomePageOpensFromTheMenuAndIsEditedInSettings() throws Exception {
        ActivityController<Activity> browser = BrowserHost.start("https://example.com/start");
        Activity activity = browser.get();
        type(activity, "example.org/home");
        tapMenu(activity, R.id.overflow_menu_btn, R.id.menuItemSetHomepage);
        assertEquals(activity.getString(R.string.home_page_added), ShadowToast.getTextOfLatestToast());

        type(activity, "example.net/elsewhere");
        tapMenu(activity, R.id.bookmark_menu_btn, R.id.menuItemLaunchHomePage);
        assertEquals("http://example.org/home", BrowserHost.loadedUrl(activity));

        Intent setting = new Intent(activity, PreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.HomePageSettingFragment.NAME);
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class, setting).setup();
        BrowserHost.settle(settings.get());
        EditText homePage = settings.get().findViewById(R.id.homepage_url);
        assertEquals("http://example.org/home", homePage.getText().toString());
        homePage.setText("https://example.com/newhome");
        settings.pause();
        BrowserHost.settle(settings.get());

        browser.pause().stop().destroy();
        TabsCache.instance().clearAll();
        assertEquals("https://example.com/newhome", BrowserHost.loadedUrl(start(null)));
    }

    @Test
    public void findInPageSearchesStepsThroughMatchesAndClosesWithBack() throws Exception {
        WebViewActivity activity = start("https://example.com/start");
        tapMenu(activity, R.id.overflow_menu_btn, R.id.menuItemFind);

        EditText find = activity.findViewById(R.id.findEditText);
        find.setText("needle");
        find.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        FindingWebView engine = Shadow.extract(webView(activity));
        assertEquals("needle", engine.lastFind);

        engine.findListener.onFindResultReceived(0, 3, true);
        assertEquals("1/3", ((TextView) activity.findViewById(R.id.findCount)).getText().toString());
        activity.findViewById(R.id.findDown).performClick();
        activity.findViewById(R.id.findUp).performClick();
        assertEquals(List.of(true, false), engine.findNext);

        pressBack(activity);
        assertNull(activity.findViewById(R.id.findEditText));
        assertTrue(activity.findViewById(R.id.urlEditText).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void desktopSiteIsChosenPerTab() throws Exception {
        WebViewActivity activity = start("https://example.com/start");
        WebView first = webView(activity);
        assertTrue(first.getSettings().getUserAgentString().contains("Mobile"));
        // The user agent names the version that the app's own package (BuildConfig's id) reports.
        assertEquals(BuildConfig.APPLICATION_ID, activity.getPackageName());
        assertTrue(first.getSettings().getUserAgentString().endsWith(" SecureWeb/" + BuildConfig.VERSION_NAME));

        MenuItem item = tapMenu(activity, R.id.overflow_menu_btn, R.id.menuItemDesktopSite);
        assertEquals(activity.getString(R.string.view_desktop_site), item.getTitle().toString());
        assertFalse(first.getSettings().getUserAgentString().contains("Mobile"));
        assertEquals(1, shadowOf(first).getReloadInvocations());

        newTabFromList(activity);
        assertTrue(webView(activity).getSettings().getUserAgentString().contains("Mobile"));

        TabsPhone tabs = openTabList(activity);
        tabView(tabs, ImageView.class, first.getId()).performClick();
        returnFromTabList(activity, tabs);
        item = tapMenu(activity, R.id.overflow_menu_btn, R.id.menuItemDesktopSite);
        assertEquals(activity.getString(R.string.view_mobile_site), item.getTitle().toString());
        assertTrue(first.getSettings().getUserAgentString().contains("Mobile"));
    }

    @Test
    public void addressWithoutDomainIsProbedLoadedWhenItAnswersAndSearchedWhenTheGatewayFails() throws Exception {
        HttpServer intranet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        intranet.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/down") ? 502 : 200, -1);
            exchange.close();
        });
        intranet.start();
        try {
            WebViewActivity activity = start("https://example.com/start");
            String host = "localhost:" + intranet.getAddress().getPort();

            type(activity, host + "/wiki");
            assertEquals("http://" + host + "/wiki", BrowserHost.loadedUrl(activity));

            type(activity, host + "/down");
            assertEquals("http://www.google.com/m?q=" + URLEncoder.encode(host + "/down", "UTF-8"), BrowserHost.loadedUrl(activity));
        } finally {
            intranet.stop(0);
        }
    }
}
