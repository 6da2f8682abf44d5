/*
 * Syncs the policy-supplied preloaded bookmark string into the bookmark database on a background
 * thread. When the string differs from the copy the application has stored, it removes every
 * policy bookmark, stores the new string, parses it and inserts it. It then walks the parsed graph
 * by index, inserting each neighbour as a row whose parent is the database id already recorded for
 * its graph index. A duplicate URL or a failed insert rolls back by removing all policy bookmarks
 * again. An empty or null string just stores that value and clears policy bookmarks.
 */
package com.pelvaro.browser.bookmark;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.browser.policies.Graph;
import com.pelvaro.browser.policies.Node;
import com.pelvaro.browser.policies.PreloadedBookmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PolicyAsyncUpdaterThread extends Thread {
  private static final String TAG = PolicyAsyncUpdaterThread.class.getName();
  /**
   * Raw policy value; compared with the application's stored copy to decide whether any work is
   * needed.
   */
  private String mPreloadedBookmark;
  private Context mContext;

  public PolicyAsyncUpdaterThread(Context context, String strPreloadedBookmark) {
    this.mContext = context;
    this.mPreloadedBookmark = strPreloadedBookmark;
  }

  @Override
  @SuppressLint("UseSparseArrays")
  public void run() {
    MobileBrowserApplication mApplication = (MobileBrowserApplication) citrix.android.content.Context.getApplicationContext(mContext);

    if (!TextUtils.isEmpty(mPreloadedBookmark)) {
      // An unchanged string means the database already reflects it, so nothing is done.
      if (!mPreloadedBookmark.equals(mApplication.getPreloadedBookmark())) {
        // First delete all the preloaded bookmarks.
        BookmarkProviderWrapper.removeAllPolicyBookmarks(citrix.android.content.Context.getContentResolver(mContext));

        // Stored before parsing, so even if parsing or insertion fails, a later run with the same
        // string is skipped.
        mApplication.writePreloadedBookmark(mPreloadedBookmark);

        // Insert the new preloaded bookmarks into the bookmark database.
        PreloadedBookmark preloadedBookmark = new PreloadedBookmark(mPreloadedBookmark);
        List<PreloadedBookmark.BookmarkDetails> bookmarkList = preloadedBookmark.parseBookmarks();
        if (bookmarkList != null) {
          boolean insertSuccess = preloadedBookmark.insertPreloadedBookmark(bookmarkList);

          if (insertSuccess) {
            Graph bookmarkGraph = preloadedBookmark.getGraph();

            HashMap<Integer, Integer> graphIndex_DBIndex_Map = new HashMap<>();
            // Graph index 0 is the root and maps to database parent 0, so its neighbours become
            // top-level rows.
            graphIndex_DBIndex_Map.put(0, 0);

            ArrayList<String> urls = new ArrayList<>();
            // Indices are visited in ascending order, so a node's parent must have been inserted
            // earlier; otherwise the map lookup yields null for immediateParent.
            for (int index = 0; index < bookmarkGraph.getIndexCount(); index++) {
              LinkedList<Node> linkedList = bookmarkGraph.getNeighbours(index);

              if (linkedList != null) {
                try {
                  for (Node node : linkedList) {
                    ContentValues cv = new ContentValues();

                    cv.put("immediateParent", graphIndex_DBIndex_Map.get(index));

                    cv.put("isPolicyBookmark", 1);

                    if (!TextUtils.isEmpty(node.getFolderName())) {
                      cv.put("isFolder", 1);
                      cv.put("label", node.getFolderName());
                    } else {
                      cv.put("label", node.getLabel());

                      // A repeated URL is treated like a database constraint failure and aborts
                      // the whole import.
                      if (urls.contains(node.getUrl())) {
                        throw new SQLiteConstraintException();
                      }

                      cv.put("url", node.getUrl());
                      urls.add(node.getUrl());
                    }

                    cv.put("isBookmark", 1);
                    Uri bookmarkUri = BookmarkProviderWrapper.insertBookmark(citrix.android.content.Context.getContentResolver(mContext), cv);

                    if (bookmarkUri != null) {
                      String strLastSegment = bookmarkUri.getLastPathSegment();

                      if (strLastSegment != null) {
                        int dbId = Integer.valueOf(strLastSegment);
                        // For example, if node index 3 is inserted with row id 17, then neighbours
                        // of graph index 3 get immediateParent 17.
                        graphIndex_DBIndex_Map.put(node.getIndex(), dbId);
                      } else {
                        // Without a row id, children of this node could not be linked, so the
                        // import is aborted.
                        throw new SQLiteConstraintException();
                      }
                    } else {
                      throw new SQLiteConstraintException();
                    }
                  }
                } catch (SQLiteConstraintException ex) {
                  Log.w(TAG, "Bookmark parsing failed. There are duplicate urls in preloaded bookmarks");
                  // If bookmark parsing fails, delete all the added preloaded bookmarks.
                  BookmarkProviderWrapper.removeAllPolicyBookmarks(citrix.android.content.Context.getContentResolver(mContext));
                  // Exits the outer index loop, so no more rows are inserted after the rollback.
                  break;
                }
              }
            }
          } else {
            Log.i(TAG, "Bookmark parsing failed");
          }
        }
      }
    } else {
      // Storing the empty value lets a later non-empty policy compare as changed.
      mApplication.writePreloadedBookmark(mPreloadedBookmark);
      //If preloadedBookmarks is null or empty then we need to remove all the Policy bookmarks.
      BookmarkProviderWrapper.removeAllPolicyBookmarks(citrix.android.content.Context.getContentResolver(mContext));
    }
  }
}
