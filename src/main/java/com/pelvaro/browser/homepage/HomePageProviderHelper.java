/*
 * Keeps the home-page flag on rows of the bookmark content provider. getHomePage finds the row
 * whose isHomePage column is 1. insertOrUpdateHomePage uses that row to clear the old flag, then
 * flags the row for the new url, updating it if the url is stored or inserting it if not, all in
 * one batch. updatePolicyHomePage sends a policy value through the same path, or clears a home
 * page set by policy when the value is empty.
 */
package com.pelvaro.browser.homepage;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.BookmarkItem;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;

import java.util.ArrayList;

public class HomePageProviderHelper
{
    private static final String TAG = "HomePageProviderHelper";

    /**
     * @return homepage if exists, else null
     */
    public static HomePageInfo getHomePage(ContentResolver contentResolver)
    {
        // The selection binds "1", so only flagged rows come back, read with the provider's
        // bookmark projection.
        Cursor cursor = citrix.android.content.ContentResolver.query(contentResolver,
                BookmarkAndFeatureContentProvider.CONTENT_URI,
                BookmarkAndFeatureContentProvider.BookmarksProjection,
                "isHomePage = ?",
                new String[] { "1" },
                null);

        HomePageInfo homePageInfo = null;

        if (cursor != null)
        {
            // If several rows are flagged, only the first row the cursor returns is used; an empty
            // result leaves null.
            if (cursor.moveToFirst())
            {
                homePageInfo = new HomePageInfo(cursor);
            }

            cursor.close();
        }

        return homePageInfo;
    }

    /**
     * Inserts if not present else updates record with new info
     */
    public static boolean insertOrUpdateHomePage(ContentResolver contentResolver,
                                                 String label, String url, byte[] favIcon, boolean isSetByPolicy)
    {
        // The current home page is read before any change so its row can be unflagged in the same
        // batch.
        final HomePageInfo hpCurrent = getHomePage(contentResolver);

        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        boolean result = false;
        ContentProviderOperation.Builder builder;

        if (hpCurrent != null)
        {
            // url is trimmed and compared without regard to case, and it is dereferenced without a
            // null check, so callers must pass a non-null url. When it matches the current home
            // page, no clearing step is queued and the batch holds one operation.
            if (url.trim().compareToIgnoreCase((hpCurrent.getUrl())) != 0)
            {
                builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(
                                        BookmarkAndFeatureContentProvider.CONTENT_URI,
                                        String.valueOf(hpCurrent.getId())));
                ContentValues value = new ContentValues();
                value.put("isHomePage", 0);
                ops.add(builder.withValues(value).build());
            }
        }

        // Label and favicon are written only when supplied, so an update keeps their stored
        // values; url, the policy flag and the home-page flag are always written.
        ContentValues value = new ContentValues();

        if (label != null)
        {
            value.put("label", label.trim());
        }

        if (favIcon != null)
        {
            value.put("favicon", favIcon);
        }

        value.put("url", url.trim());
        value.put("isPolicyBookmark", isSetByPolicy ? 1 : 0);
        value.put("isHomePage", 1);

        // The lookup uses the url as passed, while the stored value is trimmed.
        BookmarkItem bookmarkItem = BookmarkProviderWrapper.getUrlItem(contentResolver, url);

        if (bookmarkItem != null)
        {
            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(BookmarkAndFeatureContentProvider.CONTENT_URI,
                                                     String.valueOf(bookmarkItem.getId())));
            ops.add(builder.withValues(value).build());
        }
        else
        {
            builder = ContentProviderOperation.newInsert(BookmarkAndFeatureContentProvider.CONTENT_URI);
            ops.add(builder.withValues(value).build());
        }

        try
        {
            // Operations run in list order, so the old row is unflagged before the new one is
            // flagged.
            ContentProviderResult[] res = contentResolver
                                          .applyBatch("com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider", ops);

            if ((res != null) && (res.length > 0))
            {
                ContentProviderResult cpr;
                // With two operations the first result belongs to the clearing update. Example:
                // the home page is a.com and b.com is not stored; the batch is [clear a.com,
                // insert b.com], so res[1] reports the insert.
                if (res.length > 1)
                {
                    cpr = res[1];
                }
                else
                {
                    cpr = res[0];
                }

                // Insert results carry a uri, and ALREADY_EXISTS_URI from the provider counts as
                // failure. Update results have none and succeed only if at least one row changed.
                if (cpr.uri != null)
                {
                    if (BookmarkAndFeatureContentProvider.ALREADY_EXISTS_URI.equals(cpr.uri))
                    {
                        result = false;
                    }
                    else
                    {
                        result = true;
                    }
                }
                else
                {
                    if (cpr.count > 0)
                    {
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }
                }
            }
        }
        catch (RemoteException e)
        {
            // Either exception leaves result false, so callers see only a boolean failure.
            Log.e(TAG, Log.getStackTraceString(e));
        }
        catch (OperationApplicationException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    public static boolean updatePolicyHomePage(ContentResolver contentResolver, final String policyHomePage)
    {
        // An empty or null policy value sets nothing; it only unflags a home page that a policy
        // set, and leaves a user's choice in place.
        if (TextUtils.isEmpty(policyHomePage))
        {
            // if already an existing homepage is set by policy then make it false
            final HomePageInfo hpCurrent = getHomePage(contentResolver);
            if (hpCurrent != null && hpCurrent.isSetByPolicy())
            {
                // clear the home page flag
                ContentValues value = new ContentValues();
                value.put("isHomePage", 0);

                // Only the flag is cleared and the row stays as a bookmark; true means at least
                // one row changed.
                return (BookmarkProviderWrapper.updateBookmark(contentResolver, hpCurrent.getId(), value) > 0);
            }

            return false;
        }

        // Policy values carry no label or favicon and are marked as set by policy.
        return insertOrUpdateHomePage(contentResolver, null, policyHomePage, null, true);
    }

    public static int removeBookmark(ContentResolver contentResolver, long id)
    {
        return BookmarkProviderWrapper.removeBookmark(contentResolver, id);
    }
}
