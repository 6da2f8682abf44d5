/*
 * Lists the bookmarks and folders of one folder level, or the bookmarks matching a search filter,
 * from the bookmark content provider. One loader (id 0) is set up when the view is created; its
 * query depends on mCurFilter and rootLevel, and restartLoader swaps the filter and reruns it.
 * Tapping a folder pushes a new fragment rooted at that folder, while tapping a bookmark opens its
 * URL in the web view activity. Long-pressing a bookmark offers edit, copy and delete, with edit
 * and delete hidden for policy-set bookmarks.
 */
package com.pelvaro.browser.bookmark;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import citrix.android.app.Activity;
import citrix.android.content.CursorLoader;

import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.common.ui.ChatBubblePopupSheet;
import com.pelvaro.util.Util;

public class CustomListFragment extends ListFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Matches non-folder bookmarks whose url starts with one of five prefixed forms of the filter,
     * or whose label starts with the filter; the eight arguments fill the placeholders in that
     * order.
     */
    private static final String COMBINED_SELECTION = "((isBookmark = ? AND isFolder != ?  )"
            + " AND (url LIKE ? OR url LIKE ? OR url LIKE ? OR url LIKE ? OR url LIKE ? OR label LIKE ?))";
    /**
     * Used when the filter itself starts with http: url or label must start with the filter as
     * typed.
     */
    private static final String SINGLE_SLECTION = "((isBookmark = ? AND isFolder != ?  )"
            + "AND (url LIKE ? OR label LIKE ?))";

    Bookmark mActivity;
    // This is the Adapter being used to display the list's data.
    SimpleCursorAdapter mAdapter;
    String mCurFilter;
    LoaderManager mLm;
    LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * Kept from onPrepareOptionsMenu so that load results can show the search item again.
     */
    Menu menu = null;
    /**
     * Folder id whose direct children are listed, 0 meaning top level; it must be set before the
     * view is created, since the loader reads it on its first run.
     */
    int rootLevel = 0;


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(null);

        registerForContextMenu(getListView());
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        // We have a menu item to show in action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The loader starts before mActivity and mAdapter are set; onLoadFinished skips the
        // adapter while it is still null.
        initializeLoader();
        mActivity = (Bookmark) getActivity();
        setRetainInstance(true);
        // Row icons use the shared density-based favicon size.
        mAdapter = new ListViewAdapter(citrix.android.app.Activity.getApplicationContext(mActivity), Bookmark.getFaviconSize(mActivity));
        setListAdapter(mAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        // The row is fetched again by id; if the lookup gives null, the tap does nothing.
        BookmarkItem bm = BookmarkProviderWrapper.getBookmarkById(Activity.getContentResolver(mActivity), id);
        if (bm != null) {
            if (bm.getFolder() == 1) {
                // create new category and push to back stack
                CustomListFragment listFragment = new CustomListFragment();
                // The list adapter's item id is the row's _id, which becomes the child list's
                // immediateParent filter.
                listFragment.setRootLevel((int) id);
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_content, listFragment);
                // Pushing onto the back stack lets Bookmark.ctx_onBackPressed pop back to the
                // parent level.
                ft.addToBackStack(null);
                ft.commit();

            } else {
                loadBookmark(bm.getUrl());
            }
        }
    }


    private void initializeLoader() {
        mLm = getLoaderManager();
        mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
                String likeText = mCurFilter + "%";
                String selectionClause;
                String[] selectionArgs;
                if (mCurFilter != null) {
                    if (likeText.startsWith("http")) {
                        selectionArgs = new String[]{"1", "1", likeText, likeText};
                        selectionClause = SINGLE_SLECTION;
                    } else {
                        selectionArgs = new String[]{"1", "1", "http://" + likeText,
                                "http://www." + likeText, "https://" + likeText, "https://www." + likeText,
                                "www." + likeText, likeText};
                        selectionClause = COMBINED_SELECTION;
                    }
                } else {
                    // Without a filter, lists every bookmark row directly under rootLevel;
                    // isFolder is not restricted, so folders appear too.
                    selectionArgs = new String[]{"1",
                            (rootLevel == 0) ? "0" : Integer.toString(rootLevel)};
                    selectionClause = "(isBookmark = ?  AND immediateParent = ? )";
                }

                return CursorLoader.createObject(getActivity(), BookmarkAndFeatureContentProvider.CONTENT_URI, projection, selectionClause,
                        selectionArgs, "_id ASC");
            }

            @Override
            public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor data) {
                if (mAdapter != null) {
                    mAdapter.changeCursor(data);

                }
                // The search item is only ever made visible here, once results are non-empty;
                // onPrepareOptionsMenu does the hiding when the adapter is empty.
                if (menu != null) {
                    MenuItem searchbox = menu.findItem(R.id.menuItemSearch);
                    if (searchbox != null && mAdapter != null) {
                        if (!mAdapter.isEmpty()) {
                            searchbox.setVisible(true);
                        }
                    }
                }

            }

            @Override
            public void onLoaderReset(final Loader<Cursor> loader) {
                mAdapter.changeCursor(null);
            }
        };
        mLm.initLoader(0, null, mCallbacks);
    }

    static final String[] projection = {"_id",
            "label",
            "url",
            "image",
            "favicon", "isFolder", "isPolicyBookmark"};

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        MenuItem searchbox = menu.findItem(R.id.menuItemSearch);
        if (searchbox != null && mAdapter != null) {
            if (mAdapter.isEmpty()) {
                searchbox.setVisible(false);
            }
        }
        // Stored so that later load results can reach the search item.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Only the add item is handled; returning false leaves every other item to other
            // handlers.
            case R.id.menuItemAdd:
                addBookmark();
                return true;
            default:
                return false;
        }
    }

    private void addBookmark() {
        Bookmark act = (Bookmark) getActivity();
        String urlTitle = act.getUrlTitle();
        // The URL comes from the web view activity, while title and favicon come from the Bookmark
        // activity's launch intent.
        AddBookmarkDialogFragment dialog = AddBookmarkDialogFragment.newInstance(WebViewActivity.getUrlText(), urlTitle, act.getFavicon());
        dialog.show(act.getFragmentManager().beginTransaction(),
                "addBookMark");
    }

    private void loadBookmark(final String bookmarkUrl) {
        Intent intent = citrix.android.content.Intent.createObject(mActivity,
                WebViewActivity.class);
        citrix.android.content.Intent.putExtra(intent, "APP_URL", bookmarkUrl);
        citrix.android.content.Intent.putExtra(intent, "fromBookmarks", true);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long itemId) {
        BookmarkItem item = BookmarkProviderWrapper.getBookmarkById(Activity.getContentResolver(mActivity), itemId);
        if (item != null) {
            // Folders get no action sheet: a long press opens them the way a tap does, and the
            // event is consumed.
            if (item.getFolder() != 0) {
                onItemClick(parent, view, position, itemId);
                return true;
            }
            // The sheet built below is a bubble anchored to the pressed view on tablets and a
            // bottom sheet elsewhere; both use this callback.
            ActionSheet.IActionSheetCallback callback = new ActionSheet.IActionSheetCallback() {

                @Override
                public void onPrepareActionSheetView(final Menu menu) {
                    // Policy-set bookmarks lose edit and remove before the sheet is shown, so they
                    // keep only the remaining entries such as copy.
                    if (item.getFolder() == 0 && item.isSetByPolicy()) {//Individual bookmark
                        menu.removeItem(R.id.menuItemEdit);
                        menu.removeItem(R.id.menuItemRemove);
                    }
                }

                @Override
                public void onActionSheetOptionClick(final MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.menuItemEdit:
                            AddBookmarkDialogFragment dialog = AddBookmarkDialogFragment
                                    .newInstance(item.getUrl(), item.getTitle(), itemId);
                            dialog.show(mActivity.getFragmentManager().beginTransaction(), "editBookMark");
                            break;
                        case R.id.menuItemCopy:
                            Util.setPrimaryClip("url", item.getUrl(), mActivity);
                            break;
                        case R.id.menuItemRemove:
                            // The provider delete runs on a separate thread, off the UI thread.
                            Thread t = new Thread(new DeleteBookmark(mActivity, itemId));
                            t.start();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onDismiss() {
                }

            };
            (Util.isTablet(getActivity())
                    ? new ChatBubblePopupSheet(getActivity(), R.menu.bookmark_longpress_menu, view, callback)
                    : new BottomSheet(getActivity(), R.menu.bookmark_longpress_menu, callback)).show();
        }
        // Always consumed, even when the id no longer resolves to a row.
        return true;
    }

    public SimpleCursorAdapter getAdapter() {
        return mAdapter;
    }

    public void showList() {
        // The list change is animated only while the fragment is resumed.
        if (this.isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Needs mLm and mCallbacks from onCreateView; restarting discards the old query, and the
     * callbacks rebuild the selection from the new filter, a null filter going back to folder
     * browsing.
     */
    public void restartLoader(final String filter) {
        mCurFilter = filter;
        mLm.restartLoader(0, null, mCallbacks);
    }

    public void setRootLevel(final int rootLevel) {
        this.rootLevel = rootLevel;
    }

    @Override
    public void onDestroy() {
        // mLm is still null if the view was never created.
        if (mLm != null) {
            mLm.destroyLoader(0);
        }
        super.onDestroy();
    }
}
