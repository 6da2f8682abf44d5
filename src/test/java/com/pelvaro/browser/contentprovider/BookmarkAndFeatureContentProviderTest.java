package com.pelvaro.browser.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvaro.browser.database.BookmarkAndFeatureDatabaseHelper;
import com.pelvaro.browser.database.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bookmark and feature provider as its callers use it, through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkAndFeatureContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri bookmarks = BookmarkAndFeatureContentProvider.CONTENT_URI;

    private static ContentValues row(String url, String label, int isBookmark) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("label", label);
        values.put("isBookmark", isBookmark);
        return values;
    }

    private String read(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private Uri byId(Uri inserted) {
        return ContentUris.withAppendedId(bookmarks, Long.parseLong(inserted.getLastPathSegment()));
    }

    @Test
    public void callersInsertQueryUpdateAndDeleteBookmarksAndFeatures() {
        Uri first = byId(resolver.insert(bookmarks, row("https://a.example/", "A", 1)));
        Uri second = byId(resolver.insert(bookmarks, row("https://b.example/", "B", 1)));
        assertEquals("A", read(first, "label"));

        ContentValues rename = new ContentValues();
        rename.put("label", "Renamed");
        assertEquals(1, resolver.update(first, rename, null, null));
        assertEquals("Renamed", read(first, "label"));
        try (Cursor limited = resolver.query(bookmarks.buildUpon().appendQueryParameter("limit", "1").build(),
                null, "isBookmark = ?", new String[] {"1"}, "_id")) {
            assertEquals(1, limited.getCount());
        }

        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(null, read(second, "label"));

        ContentValues flag = new ContentValues();
        flag.put("feature_name", "downloads");
        flag.put("value", "true");
        flag.put("flags", 3);
        Uri feature = ContentUris.withAppendedId(Feature.CONTENT_URI,
                Long.parseLong(resolver.insert(Feature.CONTENT_URI, flag).getLastPathSegment()));
        assertEquals("true", read(feature, "value"));
        flag.put("value", "false");
        assertEquals(1, resolver.update(feature, flag, null, null));
        assertEquals("false", read(feature, "value"));
        assertEquals(1, resolver.delete(Feature.CONTENT_URI, "feature_name = ?", new String[] {"downloads"}));
    }

    @Test
    public void insertTurnsAVisitedAddressIntoABookmarkButRefusesASecondBookmark() {
        resolver.insert(bookmarks, row("https://first.example/", null, 0));
        Uri visited = byId(resolver.insert(bookmarks, row("https://a.example/", null, 0)));

        Uri bookmarked = resolver.insert(bookmarks, row("https://a.example/", "A", 1));
        assertEquals(visited, byId(bookmarked));
        assertEquals("1", read(visited, "isBookmark"));
        assertEquals("A", read(visited, "label"));

        assertEquals(BookmarkAndFeatureContentProvider.ALREADY_EXISTS_URI,
                resolver.insert(bookmarks, row("https://a.example/", "Again", 1)));
        assertEquals("A", read(visited, "label"));
        try (Cursor all = resolver.query(bookmarks, null, "url = ?", new String[] {"https://a.example/"}, null)) {
            assertEquals(1, all.getCount());
        }
    }

    @Test
    public void updateLeavesARowWhoseNewAddressIsTakenAndCombinesIdWithSelection() {
        Uri a = byId(resolver.insert(bookmarks, row("https://a.example/", "A", 1)));
        resolver.insert(bookmarks, row("https://b.example/", "B", 1));

        assertEquals(0, resolver.update(a, row("https://b.example/", "Clash", 1), null, null));
        assertEquals("https://a.example/", read(a, "url"));

        ContentValues rename = new ContentValues();
        rename.put("label", "Only if bookmark");
        assertEquals(0, resolver.update(a, rename, "isBookmark = ?", new String[] {"0"}));
        assertEquals(1, resolver.update(a, rename, "isBookmark = ?", new String[] {"1"}));
        assertEquals("Only if bookmark", read(a, "label"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void queryRefusesAnUnknownColumn() {
        resolver.query(bookmarks, new String[] {"password"}, null, null, null);
    }

    @Test
    public void aFirstVersionDatabaseUpgradesToTheCurrentTable() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table BOOKMARK(_id integer primary key autoincrement, url TEXT unique, label TEXT)");
        new BookmarkAndFeatureDatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 8);

        ContentValues home = row("https://home.example/", "Home", 0);
        home.put("isHomePage", 1);
        assertTrue(db.insert("BOOKMARK", null, home) > 0);
    }
}
