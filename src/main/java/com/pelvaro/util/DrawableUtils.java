/*
 * Turns a bitmap into a drawable resized to the given width and height, or returns null when the
 * bitmap is null.
 */
package com.pelvaro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

    public static Drawable getDrawable(Context context, Bitmap bitmap, int width, int height) {
        BitmapDrawable bmpDrawable = null;
        if (bitmap != null) {
            bmpDrawable = new BitmapDrawable(citrix.android.content.Context.getResources(context), bitmap);
            // ARGB_4444 takes 2 bytes a pixel, so 48×48 needs 4608 bytes. Width and height must be
            // positive or createBitmap throws.
            Bitmap drawableResizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(drawableResizedBitmap);
            // These bounds make draw scale the source to fill the whole new bitmap.
            bmpDrawable.setBounds(0, 0, width, height);
            bmpDrawable.draw(canvas);
            bmpDrawable = new BitmapDrawable(citrix.android.content.Context.getResources(context), drawableResizedBitmap);
            return bmpDrawable;
        } else
            return null;
    }
}
