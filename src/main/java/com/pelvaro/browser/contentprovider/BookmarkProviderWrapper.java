/*
 * Static helpers that read and change rows of the bookmark table through the provider's
 * CONTENT_URI, each call going through static query, insert, update and delete helpers that take
 * the platform ContentResolver as their first argument. One row per URL carries the flags
 * isBookmark, isHomePage, isArchived and isPolicyBookmark, so the same row can act as a bookmark,
 * a homepage or an archive entry at once. Removal therefore either deletes the row or only clears
 * isBookmark, depending on the other flags. Single-row lookups read just the first row of the
 * cursor into a BookmarkItem and close the cursor. insertBookmark(title, url, ...) calls
 * getUrlItem first to choose between inserting a new row and updating the existing one.
 */
package com.pelvaro.browser.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.pelvaro.browser.bookmark.BookmarkItem;
import com.pelvaro.browser.database.BookmarkTable;
import com.pelvaro.browser.database.Feature;

import java.util.ArrayList;
import java.util.List;

public class BookmarkProviderWrapper
{

    public static BookmarkItem getBookmarkById(ContentResolver contentResolver, long id)
    {
        // Parameterized lookup by primary key; returns null when the cursor is null or no row
        // matches.
        Cursor cursor = citrix.android.content.ContentResolver.query(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkAndFeatureContentProvider.BookmarksProjection,
                BookmarkTable.COLUMN_ID + " = ?",
                new String[] {String.valueOf(id)},
                null);
        BookmarkItem localBookmarkItem = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                localBookmarkItem = new BookmarkItem(cursor);
            }
            cursor.close();
        }
        return localBookmarkItem;
    }

    public static BookmarkItem getUrlItem(ContentResolver contentResolver, String urlToSearch)
    {
        // A null or empty URL returns null without querying. The URL is trimmed so the match
        // agrees with insertBookmark, which stores the trimmed URL.
        if (TextUtils.isEmpty(urlToSearch))
            return null;
        urlToSearch = urlToSearch.trim();
        BookmarkItem localBookmarkItem = null;
        Cursor cursor = citrix.android.content.ContentResolver.query(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkAndFeatureContentProvider.BookmarksProjection,
                BookmarkTable.COLUMN_URL + " = ?",
                new String[] { urlToSearch },
                null);
        if (cursor != null) {
            // The url column is unique in the schema, so at most one row can match.
            if (cursor.moveToFirst()) {
                localBookmarkItem = new BookmarkItem(cursor);
            }
            cursor.close();
        }
        return localBookmarkItem;
    }

    public static boolean removeBookMarkFromItem(ContentResolver contentResolver, long id)
    {
        // A null projection returns every column, which is needed here to read the homepage and
        // archive flags.
        Cursor cursor = citrix.android.content.ContentResolver.query(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                null,
                BookmarkTable.COLUMN_ID + " = ?",
                new String[] {String.valueOf(id)},
                null);
        // Stays -1 when the row is missing, which makes the method return false.
        int i = -1;
        if (cursor != null) {
            if (cursor.moveToFirst())
            {

                boolean isHomePage = cursor.getInt(cursor.getColumnIndex(BookmarkTable.COLUMN_IS_HOMEPAGE)) == 1;
                boolean isArchived = cursor.getInt(cursor.getColumnIndex(BookmarkTable.COLUMN_IS_ARCHIVED)) == 1;

                // A row that is neither homepage nor archived is deleted outright. Otherwise the
                // row is kept for that other role and only isBookmark is set to 0. Example: id 7
                // with isHomePage=1 is updated, and the method returns true if one row changed.
                if ((!isHomePage) && (!isArchived)) {
                    i = citrix.android.content.ContentResolver.delete(contentResolver
                            , BookmarkAndFeatureContentProvider.CONTENT_URI
                            , BookmarkTable.COLUMN_ID + " = ?"
                            , new String[]{String.valueOf(id)});
                }
                else
                {
                    ContentValues localContentValues = new ContentValues();
                    localContentValues.put(BookmarkTable.COLUMN_IS_BOOKMARK, Integer.valueOf(0));
                    i = updateBookmark(contentResolver, id, localContentValues);
                }
            }
            cursor.close();
        }
        return i > 0;
    }

    public static int removeAllPolicyBookmarks(ContentResolver contentResolver)
    {
        // Deletes every row set by policy except the homepage row, and returns the number of rows
        // deleted.
        return citrix.android.content.ContentResolver.delete(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkTable.COLUMN_IS_SET_BY_POLICY + " = ? AND " + BookmarkTable.COLUMN_IS_HOMEPAGE + " != ?",
                new String[] {"1", "1"});
    }

    public static int updateBookmark(ContentResolver contentResolver, long bookmarkId, ContentValues bookmarkContentValues)
    {
        // The id is embedded directly in the selection with no arguments; for example, id 42 gives
        // "_id = 42". Returns the number of rows updated.
        String localObject = BookmarkTable.COLUMN_ID + " = " + bookmarkId;
        return citrix.android.content.ContentResolver.update(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                bookmarkContentValues,
                localObject,
                null);
    }

    /**
     * True only when the matching row has isBookmark equal to 1, so a URL stored just as a
     * homepage or archive entry gives false. The URL is not trimmed here.
     */
    public static boolean isUrlBookMarked(ContentResolver contentResolver, String urlToSearch)
    {
        boolean isBookmarked = false;
        Cursor cursor = citrix.android.content.ContentResolver.query(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkAndFeatureContentProvider.BookmarksCheckProjection,
                BookmarkTable.COLUMN_URL + " = ?",
                new String[] {urlToSearch},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isBookmarked = cursor.getInt(cursor.getColumnIndex(BookmarkTable.COLUMN_IS_BOOKMARK)) == 1;
            }
            cursor.close();
        }
        return isBookmarked;
    }

    public static int deleteAutoSuggest(ContentResolver contentResolver)
    {
        // Deletes rows whose bookmark, archive and homepage flags are all 0. isPolicyBookmark is
        // not part of the condition.
        return citrix.android.content.ContentResolver.delete(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkTable.COLUMN_IS_BOOKMARK + " = ? AND " + BookmarkTable.COLUMN_IS_ARCHIVED + " = ? AND " + BookmarkTable.COLUMN_IS_HOMEPAGE + " = ?",
                new String[] {"0", "0", "0"}
                );
    }

    /**
     * Title and favicon go into the values only when non-null, so an update of an existing row
     * keeps its stored label and favicon.
     */
    public static boolean insertBookmark(ContentResolver contentResolver, String title, String url, byte[] image, boolean isBookmark) {
        BookmarkItem urlItem = getUrlItem(contentResolver, url);
        boolean bookmarkInserted = false;
        ContentValues contentValues = new ContentValues();
        if (title != null) {
            contentValues.put(BookmarkTable.COLUMN_LABEL, title.trim());
        }
        if (image != null) {
            contentValues.put(BookmarkTable.COLUMN_FAVICON, image);
        }
        contentValues.put(BookmarkTable.COLUMN_URL, url.trim());
        // New row: isBookmark comes from the argument. Success requires a non-null Uri whose last
        // path segment is not "-1".
        if (urlItem == null) {
            contentValues.put(BookmarkTable.COLUMN_IS_BOOKMARK, Integer.valueOf(isBookmark ? 1 : 0));
            Uri insertedUri = insertBookmark(contentResolver, contentValues);
            if (insertedUri != null && !"-1".equals(insertedUri.getLastPathSegment())) {
                bookmarkInserted = true;
            }

        } else {
            // Existing row: isBookmark is only ever raised to 1, never lowered. Calling with false
            // on a bookmarked URL therefore keeps it bookmarked while refreshing its label,
            // favicon and url.
            if (isBookmark) {
                contentValues.put(BookmarkTable.COLUMN_IS_BOOKMARK, 1);
            }
            if (updateBookmark(contentResolver, urlItem.getId(), contentValues) > 0) {
                bookmarkInserted = true;
            }
        }
        return bookmarkInserted;
    }

    public static Uri insertBookmark(ContentResolver contentResolver, ContentValues contentValues) {
        return citrix.android.content.ContentResolver.insert(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                contentValues);
    }

    public static int removeBookmark(ContentResolver contentResolver, long id)
    {
        int bookmarkRemoved = 0;
        // Checks that the row exists, then deletes it whatever its flags, unlike
        // removeBookMarkFromItem. Returns 0 when the id is absent.
        Cursor cursor = citrix.android.content.ContentResolver.query(
                contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                null,
                BookmarkTable.COLUMN_ID + " = ?",
                new String[]{String.valueOf(id)},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookmarkRemoved = citrix.android.content.ContentResolver.delete(contentResolver
                        , BookmarkAndFeatureContentProvider.CONTENT_URI
                        , BookmarkTable.COLUMN_ID + " = ?"
                        , new String[]{String.valueOf(id)});
            }
            cursor.close();
        }
        return bookmarkRemoved;
    }

    public static Cursor getAllBookmarksAndHomepage(ContentResolver contentResolver) {
        String[] projectionColumns = {
                BookmarkTable.COLUMN_LABEL,
                BookmarkTable.COLUMN_URL,
                BookmarkTable.COLUMN_IS_HOMEPAGE,
                BookmarkTable.COLUMN_IS_BOOKMARK,
                BookmarkTable.COLUMN_FAVICON,
                BookmarkTable.COLUMN_IS_FOLDER
        };
        // Arguments bind in order: isPolicyBookmark = 0, then isBookmark = 1 or isHomePage = 1.
        // This yields non-policy rows that are bookmarks or homepages. The caller owns the
        // returned cursor and must close it.
        String selection = BookmarkTable.COLUMN_IS_SET_BY_POLICY +
                   " = ? AND (" + BookmarkTable.COLUMN_IS_BOOKMARK +
                   " = ? OR " + BookmarkTable.COLUMN_IS_HOMEPAGE + " = ?)";

        String[] args = new String[]{"0","1", "1"};
        return citrix.android.content.ContentResolver.query(contentResolver, BookmarkAndFeatureContentProvider.CONTENT_URI, projectionColumns, selection, args, null);
    }

    public static void deleteTable(ContentResolver contentResolver) {
        // A null selection deletes every row of the bookmark URI.
        citrix.android.content.ContentResolver.delete(contentResolver, BookmarkAndFeatureContentProvider.CONTENT_URI, null, null);
    }


    @VisibleForTesting
    static void deleteFeatures(ContentResolver contentResolver) {
        // Clears the Feature URI, which is separate from the bookmark rows.
        citrix.android.content.ContentResolver.delete(contentResolver, Feature.CONTENT_URI, null, null);
    }


    @VisibleForTesting
    static List<BookmarkItem> getBookmarks(ContentResolver contentResolver) {
        List<BookmarkItem> bookmarkList = new ArrayList<>();
        // Try-with-resources closes the cursor even if building a BookmarkItem throws, and skips
        // closing when the cursor is null. The result is an empty list when there are no rows.
        try (Cursor cursor = citrix.android.content.ContentResolver.query(
                contentResolver
                , BookmarkAndFeatureContentProvider.CONTENT_URI
                , BookmarkAndFeatureContentProvider.BookmarksProjection
                , null, null,
                null)) {
            if (cursor != null)
                while (cursor.moveToNext()) {
                    BookmarkItem bookmarkItem = new BookmarkItem(cursor);
                    bookmarkList.add(bookmarkItem);
                }
        }
        return bookmarkList;
    }
}
