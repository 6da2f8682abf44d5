/*
 * Shows non-folder bookmarks as a grid of thumbnails. onCreate must run first, because it creates
 * the main-thread Handler, the Bookmark reference and the ImageLoader, which then runs on its own
 * thread. onCreateView sizes the columns, builds the adapter with that width and starts a cursor
 * loader whose results swap the adapter's cursor. Images arrive through handleImageLoaded on the
 * loader thread and are posted to the main thread. onDestroy stops the thread.
 */
package com.pelvaro.browser.bookmark;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import citrix.android.content.CursorLoader;

import com.pelvaro.browser.R;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.util.Util;

public class CustomGridFragment extends Fragment implements ImageLoader.ImageLoadListener {

    ThumbnailAdapter mAdapter;

    public static final int ImageWidth = 200;
    public static final int ImageHeight = 150;

    /**
     * This field is static and non-final, so updateGridViewColumn overwrites it and the next call,
     * from any instance, uses the new value.
     */
    private static float middlePadding = 15.0f;
    private static final float leftPadding = 15.0f;
    private int mCurrentImageWidth;
    private GridView mGridView;
    private Bookmark mActivity;

    private Handler mHandler;
    private ImageLoader mImageLoader;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mGridView already exists here, because onCreateView runs before onActivityCreated.
        registerForContextMenu(mGridView);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // A retained instance skips onCreate and onDestroy across configuration changes, so the
        // single ImageLoader thread survives rotation.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.gridview, container, false);
        mGridView = (GridView) (citrix.android.view.View.findViewById(v, R.id.gridView1));

        // Must run before the adapter and image loader are built, because both take
        // mCurrentImageWidth.
        updateGridViewColumn();

        String[] from = {"label"};
        int[] to = {R.id.label};
        // Starts with no cursor; the loader callback below supplies one.
        mAdapter = new ThumbnailAdapter(this, R.layout.thumbnailview, null, from,
                to, mCurrentImageWidth);
        mImageLoader.updateWidth(mCurrentImageWidth);
        mGridView.setAdapter(mAdapter);
        // The bookmarks (no folders) as thumbnails, in row order, kept current by the loader.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
                return CursorLoader.createObject(getActivity(), BookmarkAndFeatureContentProvider.CONTENT_URI,
                        CustomListFragment.projection, "(isBookmark = ? AND isFolder = ? )", new String[]{"1", "0"}, "_id ASC");
            }

            @Override
            public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
                mAdapter.changeCursor(data);
            }

            @Override
            public void onLoaderReset(final Loader<Cursor> loader) {
                // Drops the cursor when the loader resets, so the adapter stops reading data the
                // loader no longer owns.
                mAdapter.changeCursor(null);
            }
        });
        return v;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so posted runnables run there.
        mHandler = new Handler();
        mActivity = (Bookmark) getActivity();
        mImageLoader = new ImageLoader(this);
        // The loader runs on a separate thread until stopThread is called in onDestroy.
        new Thread(mImageLoader).start();
    }


    /**
     * Fits as many columns as possible, then spreads the leftover width evenly. Example: a 1080 px
     * screen gives 1050 available; with a 300 px thumbnail size, (15+1050)/315 = 3.38, so 3
     * columns of (1050-30)/3 = 340 px. That leaves 1080-1020 = 60 px, and 60/4 = 15 px of padding.
     * When the ratio is a whole number, the previous width is kept once one has been computed.
     */
    public void updateGridViewColumn() {
        int actual_width = Util.getScreenWidth(mActivity);
        float available_width = actual_width - 2 * leftPadding;
        float no_of_columns = (middlePadding + available_width)
                / ((getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size) + middlePadding));
        int wholePart = (int) no_of_columns;
        if (wholePart - no_of_columns != 0 || mCurrentImageWidth == 0) {
            mCurrentImageWidth = (int) ((available_width - (wholePart - 1)
                    * middlePadding) / (float) wholePart);
        }
        int left_padding = actual_width
                - mCurrentImageWidth
                * wholePart;
        // Integer division truncates the value: for example, 61 px over 4 gaps gives 15, not
        // 15.25. The same value pads both edges.
        middlePadding = left_padding / (1 + wholePart);
        mGridView.setPadding((int) middlePadding, 0, (int) middlePadding,
                0);
        mGridView.setColumnWidth(mCurrentImageWidth);
    }

    public ThumbnailAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onDestroy() {
        // Stops the background thread before the fragment is torn down.
        mImageLoader.stopThread();
        super.onDestroy();
    }

    @Override
    public void handleImageLoaded(final ImageView aImageView, final Bitmap aBitmap, final long id) {
        // Called from the loader thread; views may only be changed on the main thread, so the work
        // is posted through mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                aImageView.setImageBitmap(aBitmap);
                aImageView.setBackgroundResource(R.drawable.border_thumb_bookmarks_widget_holo);
                aImageView.setAdjustViewBounds(true);
                aImageView.setOnClickListener(mAdapter);
                aImageView.setOnLongClickListener(mAdapter);
                // The bookmark id is narrowed to int, so ids above Integer.MAX_VALUE wrap.
                aImageView.setId((int) id);
            }
        });
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
