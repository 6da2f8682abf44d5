/*
 * Binds bookmark cursor rows to thumbnail grid cells and handles taps on them. getView sets up or
 * reuses a holder for each cell and queues the row's image bytes and id on the fragment's
 * ImageLoader. A click looks up the bookmark by the view's id and opens its URL in
 * WebViewActivity. A long press shows an action sheet to copy, edit or remove that bookmark.
 */
package com.pelvaro.browser.bookmark;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.contentprovider.BookmarkProviderWrapper;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.common.ui.ChatBubblePopupSheet;
import com.pelvaro.util.Util;

public class ThumbnailAdapter
    extends SimpleCursorAdapter implements View.OnClickListener, View.OnLongClickListener {
  Activity mActivity;
  private int mImageWidth;
  private CustomGridFragment mGridFragment;

  public ThumbnailAdapter(CustomGridFragment listener, int layout,
      Cursor c, String[] from, int[] to, int width) {
    // The superclass gets the application context, while mActivity is kept for lookups, intents
    // and dialogs.
    super(citrix.android.app.Activity.getApplicationContext(listener.getActivity()), layout, c, from, to, 0);
    this.mActivity = listener.getActivity();
    this.mImageWidth = width;
    this.mGridFragment = listener;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View row = super.getView(position, view, parent);
    ImageView fav;
    TextView urlAddress;
    ViewHolder holder;
    if (view == null) {
      //when view for rows is null
      fav = (ImageView) citrix.android.view.View.findViewById(row, R.id.thumb_image);
      urlAddress = (TextView) citrix.android.view.View.findViewById(row, R.id.label);

      holder = new ViewHolder();
      holder.iv = fav;
      holder.tv = urlAddress;
      row.setTag(holder);
    } else {
      //when view for rows are being reused.
      holder = (ViewHolder) row.getTag();
      fav = holder.iv;
      urlAddress = holder.tv;
    }

    Cursor thumbs = getCursor();
    // A null image blob makes the loader decode the default thumbnail instead.
    byte[] imgArray = thumbs.getBlob(thumbs.getColumnIndex("image"));
    // The id is read with getInt and widened to long, the type of the loader's position argument.
    long position1 = thumbs.getInt(thumbs.getColumnIndex("_id"));
    // The image is not set here. The loader decodes it on its own thread and passes the view, the
    // bitmap and the id to the fragment.
    mGridFragment.getImageLoader().queueImageLoad(imgArray, position1, fav);
    // Width and centering are reapplied on every bind, including binds of reused cells.
    holder.tv.setWidth(mImageWidth);
    holder.tv.setGravity(Gravity.CENTER);

    return row;
  }

  @Override
  public void onClick(View v) {
    // The clicked view's id is used as the bookmark row id. Nothing starts when no bookmark has
    // that id.
    Intent instent = citrix.android.content.Intent.createObject(mActivity, WebViewActivity.class);
    BookmarkItem bookmark = BookmarkProviderWrapper.getBookmarkById(citrix.android.app.Activity.getContentResolver(mActivity), v.getId());
    if (bookmark != null) {
      citrix.android.content.Intent.putExtra(instent, "APP_URL", bookmark.getUrl());
      citrix.android.content.Intent.putExtra(instent, "fromBookmarks", true);
      citrix.android.content.Intent.addFlags(instent, Intent.FLAG_ACTIVITY_NEW_TASK);
      citrix.android.app.Activity.startActivity(mActivity, instent);
    }
  }

  @Override
  public boolean onLongClick(final View v) {
    ActionSheet.IActionSheetCallback callback = new ActionSheet.IActionSheetCallback() {
      @Override
      public void onPrepareActionSheetView(Menu menu) {

      }

      @Override
      public void onActionSheetOptionClick(MenuItem item) {
        int id = item.getItemId();
        // The row id is again the pressed view's id, and the bookmark is fetched on this thread
        // before any option is acted on.
        long rowId = v.getId();

        ContentResolver resolver = citrix.android.app.Activity.getContentResolver(mActivity);
        BookmarkItem bookmark = BookmarkProviderWrapper.getBookmarkById(resolver, rowId);

        if (id == R.id.menuItemCopy) {
          // With no matching bookmark, the clipboard gets an empty string.
          String url = "";
          if (bookmark != null) {
            url = bookmark.getUrl();
          }
          Util.setPrimaryClip("url", url, mActivity);
        } else if (id
            == R.id.menuItemEdit) {
          if (bookmark != null) {
            AddBookmarkDialogFragment dialogFragment =
                AddBookmarkDialogFragment
                    .newInstance(bookmark.getUrl(), bookmark.getTitle(), bookmark.getId());

            FragmentTransaction transaction =
                mActivity.getFragmentManager().beginTransaction();
            dialogFragment.show(transaction, "editBookMark");
          } else {
            UserAlert.showToast(mActivity, R.string.dbfailed);
          }
        } else if (id == R.id.menuItemRemove) {
          // Deletion runs on a new thread, and this method does not wait for it.
          Thread dbthread = new Thread(new DeleteBookmark(mActivity, rowId));
          dbthread.start();
        }
      }

      @Override
      public void onDismiss() {

      }
    };

    ActionSheet actionSheet;
    // Tablets get a popup anchored to the pressed view; other devices get a bottom sheet.
    if (Util.isTablet(mActivity)) {
      actionSheet = new ChatBubblePopupSheet(mActivity, R.menu.bookmark_longpress_menu, v, callback);
    } else {
      actionSheet = new BottomSheet(mActivity, R.menu.bookmark_longpress_menu, callback);
    }
    actionSheet.show();
    // Returning true consumes the long press, so no click follows it.
    return true;
  }

  static class ViewHolder {
    ImageView iv;
    TextView tv;
  }
}
