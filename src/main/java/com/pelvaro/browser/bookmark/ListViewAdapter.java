/*
 * Binds bookmark cursor rows to list rows that show a title, a URL and an icon. The adapter starts
 * with no cursor. SimpleCursorAdapter fills the title and URL views from the label and url
 * columns, and getView then reads the current row's folder flag, favicon, id, URL and policy flag
 * to choose the icon. A row that has a favicon and is not a folder shows the favicon scaled to a
 * square. Otherwise a folder, locked-folder or lock drawable is rasterized through
 * getBitmapFromDrawable.
 */
package com.pelvaro.browser.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvaro.browser.R;

/**
 * Custom Adapter to suit the requirements of providing a favicon.
 * */
public class ListViewAdapter extends SimpleCursorAdapter {
	
	/**
	 * Column names and view ids pair by position: label goes to the title view and url goes to the
	 * URL view.
	 */
	private static final String[] sFrom = { "label", "url" };
	private static final int[] sTo = { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url };
	/**
	 * Edge length, in pixels, of the square favicons drawn by getView.
	 */
	private int mFaviconSize;
	private Context mcontext;
	
	public ListViewAdapter(Context context, int faviconSize) {
		super(context, R.layout.listviewbookmark, null, sFrom, sTo, 0);
		mFaviconSize = faviconSize;
		mcontext = context;
	}
	
	/**
	 * Bitmap drawables are decoded straight from the resource. Vector drawables are drawn onto a
	 * new ARGB_8888 bitmap at their intrinsic size. Any other drawable type throws
	 * IllegalArgumentException.
	 */
	public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
		Bitmap bitmap;
		Drawable drawable = citrix.android.content.Context.getDrawable(context, drawableId);
		if (drawable instanceof BitmapDrawable) {
			bitmap = BitmapFactory.decodeResource(citrix.android.content.Context.getResources(context), drawableId);
		} else if (drawable instanceof VectorDrawable) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		} else {
			throw new IllegalArgumentException("unsupported drawable type");
		}
		return bitmap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass moves the cursor to position and binds the text columns, so getCursor
		// below reads this row.
		View row = super.getView(position, convertView, parent);
		ImageView fav;
		TextView label;
		TextView url;
		ViewHolder holder;
		
		// The ViewHolder pattern to save expensive findViewById() calls.
		if ( convertView == null ) {
			fav = (ImageView)citrix.android.view.View.findViewById(row, R.id.BookmarkRow_favicon);
			label = (TextView)citrix.android.view.View.findViewById(row, R.id.BookmarkRow_Title);
			url = (TextView)citrix.android.view.View.findViewById(row, R.id.BookmarkRow_Url);
			holder = new ViewHolder();
			holder.fav = fav;
			holder.label = label;
			holder.url = url;
			row.setTag(holder);
		} else {
			// Reused rows carry their holder as the tag, and only fav is taken from it here.
			holder = (ViewHolder)row.getTag();
			fav = holder.fav;
		}
		
		Cursor bookmarks = getCursor();
		int isFolderColumnIndex = bookmarks.getColumnIndex("isFolder");
		int isFolder = bookmarks.getInt(isFolderColumnIndex);
		
		int columnIndex = bookmarks.getColumnIndex("favicon");
		byte[] blob = bookmarks.getBlob(columnIndex);
		
		int dbrowId = bookmarks.getColumnIndex("_id");
		long Id = bookmarks.getLong(dbrowId);
		int itemURLColumnIndex = bookmarks.getColumnIndex("url");
		String itemURL=bookmarks.getString(itemURLColumnIndex);
		
		// Each bind overwrites the holder's id and URL, so they always match the row currently
		// shown.
		holder.dbRowId = Id;
		holder.itemURL = itemURL;
		
		// A folder row that has a favicon blob still takes the icon branch.
		if (blob != null && isFolder==0) {
			// If this row has a favicon, get the Bitmap and scale it.
			Bitmap bitmapSrc = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			Drawable dr = new BitmapDrawable(citrix.android.content.Context.getResources(mcontext), bitmapSrc);
			// The favicon is stretched into an mFaviconSize square whatever its original size,
			// using the ARGB_4444 config.
			Bitmap bitmap = Bitmap.createBitmap(mFaviconSize,mFaviconSize,Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			dr.setBounds(0, 0, mFaviconSize, mFaviconSize);
			dr.draw(canvas);
			fav.setVisibility(View.VISIBLE);
			fav.setImageBitmap(bitmap);
		} else {
			// This row has no favicon; a folder or lock icon is drawn instead,
			// hidden for plain non-policy bookmarks.
			int policyValue = getCursor().getInt(getCursor().getColumnIndex("isPolicyBookmark"));
			Integer imageId;

			// Folders show the locked-folder icon when isPolicyBookmark is non-zero. Other rows
			// always get the lock icon, which is made visible only for policy bookmarks.
			if ( isFolder != 0 ) {
				imageId = policyValue == 0 ? R.drawable.ico_folder_svg : R.drawable.ico_folder_lock_svg;
			} else {
				imageId = R.drawable.ic_lock_svg;
			}
			Drawable drawable = citrix.android.content.Context.getDrawable(mcontext, imageId);
			Bitmap bitmapSrc = getBitmapFromDrawable(mcontext, imageId);
			Drawable dr = new BitmapDrawable(citrix.android.content.Context.getResources(mcontext), bitmapSrc);
			Canvas canvas = new Canvas(bitmapSrc);
			dr.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			dr.draw(canvas);
			fav.setImageBitmap(bitmapSrc);
			// INVISIBLE keeps the icon's space in the layout, unlike GONE.
			if ( isFolder == 0 && policyValue == 0 )
				fav.setVisibility(View.INVISIBLE);
			else
				fav.setVisibility(View.VISIBLE);
		}
		return row;
	}

	// Holds a row's views and the bookmark data shown in it.
	public class ViewHolder {
		ImageView fav;
		TextView label;
		TextView url;
		long dbRowId;
		String itemURL;
	}
}
