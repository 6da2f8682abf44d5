package com.pelvaro.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.R;
import com.pelvaro.browser.archive.WebArchivesActivity;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.start.BrowserHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Bookmarks and offline pages, driven from the browser's address bar, menus and screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksJobTest.ArchivingWebView.class)
public class BookmarksJobTest {

    /** The engine's part of "save page": writes a one-part MHTML file and reports its path. */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        @Implementation
        protected void saveWebArchive(String path, boolean autoname, ValueCallback<String> callback) {
            try (FileWriter out = new FileWriter(path)) {
                out.write("From: <Saved>\n--part\nContent-Type: text/html\n\n<html>saved</html>\n--part--\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            callback.onReceiveValue(path);
        }
    }

    private static Activity browserAt(ActivityController<Activity> controller, String url) {
        Activity activity = controller.get();
        WebView webView = BrowserHost.webView(BrowserHost.root(activity));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        BrowserHost.settle(activity);
        return activity;
    }

    private static String rows(Context context, String where) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = context.getContentResolver().query(BookmarkAndFeatureContentProvider.CONTENT_URI,
                new String[] {"label", "url"}, where, null, "_id")) {
            while (cursor.moveToNext()) {
                text.append(cursor.getString(0)).append('|').append(cursor.getString(1)).append(';');
            }
        }
        return text.toString();
    }

    private static Dialog fragmentDialog(Activity activity, String tag) {
        BrowserHost.settle(activity);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void chooseFromSheet(int position) {
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.actioSheetListView);
        options.getAdapter().getView(position, null, options).performClick();
    }

    private static void waitFor(Activity activity, Context context, String where, String expected) {
        for (int i = 0; i < 40 && !expected.equals(rows(context, where)); i++) {
            BrowserHost.settle(activity);
        }
    }

    /** Native graphics, as on a device: the list draws the icon of a row without favicon on a bitmap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void starAddsABookmarkThatTheListOpensEditsCopiesAndRemoves() throws Exception {
        ActivityController<Activity> controller = BrowserHost.start("https://example.com/page");
        Activity browser = browserAt(controller, "https://example.com/page");

        browser.findViewById(R.id.urlActionHolder).performClick();
        Dialog add = fragmentDialog(browser, "addBookMarkDialog");
        ((EditText) add.findViewById(R.id.title)).setText("Example");
        add.findViewById(R.id.OK_add_bookmark).performClick();
        waitFor(browser, browser, "isBookmark = 1", "Example|https://example.com/page;");
        assertEquals("Example|https://example.com/page;", rows(browser, "isBookmark = 1"));

        shadowOf(browser).clickMenuItem(R.id.menuItemBookmarks);
        Activity bookmarks = Robolectric.buildActivity(Bookmark.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        BrowserHost.settle(bookmarks);
        ListView list = bookmarks.findViewById(android.R.id.list);
        assertTrue(BrowserHost.visibleTexts(BrowserHost.root(bookmarks)).contains("Example"));

        shadowOf(list).performItemClick(0);
        controller.newIntent(shadowOf(bookmarks).getNextStartedActivity());
        BrowserHost.settle(browser);
        assertEquals("https://example.com/page", BrowserHost.loadedUrl(browser));

        long id = list.getAdapter().getItemId(0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, id);
        chooseFromSheet(0);
        Dialog edit = fragmentDialog(bookmarks, "editBookMark");
        ((EditText) edit.findViewById(R.id.title)).setText("Renamed");
        ((EditText) edit.findViewById(R.id.address)).setText("https://example.com/other");
        edit.findViewById(R.id.OK_add_bookmark).performClick();
        waitFor(bookmarks, bookmarks, "isBookmark = 1", "Renamed|https://example.com/other;");
        assertEquals("Renamed|https://example.com/other;", rows(bookmarks, "isBookmark = 1"));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, id);
        chooseFromSheet(1);
        ClipboardManager clipboard = (ClipboardManager) bookmarks.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/other", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, id);
        chooseFromSheet(2);
        waitFor(bookmarks, bookmarks, null, "");
        assertEquals("", rows(bookmarks, null));
    }

    @Test
    public void savedPageIsListedOpenedAndDeleted() throws Exception {
        ActivityController<Activity> controller = BrowserHost.start("https://example.com/news");
        Activity browser = browserAt(controller, "https://example.com/news");

        shadowOf(browser).clickMenuItem(R.id.menuItemMarkOfflinePage);
        Dialog save = fragmentDialog(browser, "add_archive");
        ((EditText) save.findViewById(R.id.title)).setText("News");
        save.findViewById(R.id.OK_add_webArchive).performClick();
        waitFor(browser, browser, "isArchived = 1", "News|https://example.com/news;");

        shadowOf(browser).clickMenuItem(R.id.menuItemOfflinePages);
        Activity archives = Robolectric.buildActivity(WebArchivesActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        ListView list = archives.findViewById(R.id.archive_list);
        assertTrue(BrowserHost.visibleTexts(BrowserHost.root(archives)).contains("News"));
        shadowOf(list).performItemClick(0);
        controller.newIntent(shadowOf(archives).getNextStartedActivity());
        BrowserHost.settle(browser);
        String loaded = BrowserHost.loadedUrl(browser);
        assertTrue(loaded, loaded.startsWith("file:///") && loaded.endsWith(".mhtml"));
        File saved = new File(loaded.substring("file:///".length()));
        assertTrue(saved.isFile());

        Activity again = Robolectric.buildActivity(WebArchivesActivity.class).setup().get();
        ListView listAgain = again.findViewById(R.id.archive_list);
        listAgain.getOnItemLongClickListener().onItemLongClick(listAgain, null, 0, listAgain.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserHost.settle(again);
        assertEquals("", rows(again, "isArchived = 1"));
        assertEquals(0, listAgain.getAdapter().getCount());
        assertTrue(!saved.exists());
    }

    @Test
    public void gridShowsTheBookmarksAsThumbnailsThatOpen() throws Exception {
        MobileBrowserApplication app = (MobileBrowserApplication) RuntimeEnvironment.getApplication();
        BookmarkProviderWrapper.insertBookmark(app.getContentResolver(), "Grid", "https://example.com/grid", null, true);
        app.setShowOption(MobileBrowserApplication.BOOKMARK_THUMBNAIL);
        Activity browser = BrowserHost.start("https://example.com/").get();

        shadowOf(browser).clickMenuItem(R.id.menuItemBookmarks);
        Activity bookmarks = Robolectric.buildActivity(Bookmark.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        BrowserHost.settle(bookmarks);
        assertTrue(BrowserHost.visibleTexts(BrowserHost.root(bookmarks)).contains("Grid"));
        GridView grid = bookmarks.findViewById(R.id.gridView1);
        int rowId = (int) grid.getAdapter().getItemId(0);
        for (int i = 0; i < 20 && grid.getChildAt(0).findViewById(rowId) == null; i++) {
            BrowserHost.settle(bookmarks);
        }
        grid.getChildAt(0).findViewById(rowId).performClick();
        Intent open = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals("https://example.com/grid", open.getStringExtra("APP_URL"));
    }
}
