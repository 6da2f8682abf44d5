/*
 * Copies one bookmark row out of a Cursor into an immutable object holding title, URL, image, id,
 * folder flag and policy flag.
 */
package com.pelvaro.browser.bookmark;

import android.database.Cursor;

public class BookmarkItem {
    private String mTitle;
    private String mUrl;
    private byte[] mImage;
    private long mId;
    private int mIsFolder;
    private int mIsSetByPolicy;

    /**
     * The cursor must already be on a row, and it must contain every column read below.
     */
    public BookmarkItem(final Cursor cursor) {
        mTitle = cursor.getString(cursor.getColumnIndex("label"));
        mUrl = cursor.getString(cursor.getColumnIndex("url"));
        mImage = cursor.getBlob(cursor.getColumnIndex("image"));
        // Rows without an image fall back to the favicon blob, so getImage may still return null
        // when both are empty.
        if (mImage == null) {
            mImage = cursor.getBlob(cursor.getColumnIndex("favicon"));
        }
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        // Returned raw by getFolder rather than as a boolean.
        mIsFolder = cursor.getInt(cursor.getColumnIndex("isFolder"));
        mIsSetByPolicy = cursor.getInt(cursor.getColumnIndex("isPolicyBookmark"));
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public byte[] getImage() {
        return mImage;
    }

    public long getId() {
        return mId;
    }

    public int getFolder() {
        return mIsFolder;
    }

    public boolean isSetByPolicy() {
        // Only the exact value 1 counts as set by policy; 0 and any other number give false.
        return mIsSetByPolicy == 1;
    }
}
