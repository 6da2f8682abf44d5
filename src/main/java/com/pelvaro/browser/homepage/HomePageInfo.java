package com.pelvaro.browser.homepage;

import android.database.Cursor;

import com.pelvaro.browser.bookmark.BookmarkItem;

/**
 * A home page is read from a cursor row the same way as a bookmark.
 */
public class HomePageInfo extends BookmarkItem
{
    /**
     * @param cursor for the specific item
     */
    public HomePageInfo(Cursor cursor)
    {
        super(cursor);
    }
}
