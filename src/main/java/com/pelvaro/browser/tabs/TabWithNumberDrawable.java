/*
 * Drawable that draws the tab count as bold, centred text. It takes size, colour and offsets from
 * resources. The static getTabWithCount pairs the background layer of the tab_with_count layer
 * drawable with one shared count drawable, sets the count on it, and wraps both layers in a new
 * LayerDrawable. Because the two layers are cached, every returned LayerDrawable shares the same
 * count drawable.
 */
package com.pelvaro.browser.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.pelvaro.browser.R;

public class TabWithNumberDrawable extends Drawable
{

    /**
     * These sizes are static, so each constructor call overwrites them for every instance.
     */
    private static float mTextSize = 14;

    private static float mXPadding = 10;

    private static float mYPadding = 9;

    /**
     * The text drawn until setTabCount is called.
     */
    private String mTabCount = "1";

    private final Rect mTextBounds = new Rect();

    private final Paint mPaint;

    /**
     * Holds the background layer at slot 0 and the count drawable at slot 1. It is built on first
     * use and then reused.
     */
    private static Drawable[] layerArray = null;

    public TabWithNumberDrawable(Context context)
    {
        mTextSize = citrix.android.content.Context.getResources(context).getDimension(R.dimen.tab_icon_count_text_size);
        mPaint = new Paint();
        mPaint.setAlpha(255);
        mPaint.setColor(citrix.android.content.Context.getResources(context).getColor(R.color.tab_phone_count_color));
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mXPadding = citrix.android.content.Context.getResources(context)
            .getDimension(R.dimen.tab_icon_count_text_xOffset);
        mYPadding = citrix.android.content.Context.getResources(context)
            .getDimension(R.dimen.tab_icon_count_text_yOffset);

    }

    @Override
    public void draw(Canvas canvas)
    {
        mPaint.getTextBounds(mTabCount, 0, mTabCount.length(), mTextBounds);
        final int h = mTextBounds.bottom - mTextBounds.top;

        final Rect bounds = getBounds();

        // The x position is half the right edge minus the x offset, because the text is
        // centre-aligned. For y, with bounds.bottom 48 and a text height of 10, the value is (48 +
        // 10 + 1) / 2 = 29.5 plus the y offset.
        canvas.drawText(mTabCount, (bounds.right / 2) - mXPadding, (float) (bounds.bottom + h + 1) / 2 + mYPadding,
            mPaint);
    }

    @Override
    public int getOpacity()
    {
        // Reports unknown opacity.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha)
    {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {

    }

    public void setTabCount(int count)
    {
        mTabCount = Integer.toString(count);
    }

    public void update()
    {
        // Requests a redraw so a count set through setTabCount appears.
        invalidateSelf();
    }

    private static void setTabCount(Context context, int count)
    {
        // The layers are built once, on the first call. If the inflated layer is already a
        // TabWithNumberDrawable it is reused, otherwise a new one is created. Every call after
        // that only updates the count on slot 1.
        if (layerArray == null)
        {
            TabWithNumberDrawable tabWithNumberDrawable = null;
            LayerDrawable layerDrawable = (LayerDrawable) citrix.android.content.Context.getResources(context)
                .getDrawable(R.drawable.tab_with_count);
            Drawable drawbaleLayer = layerDrawable.findDrawableByLayerId(R.id.tab_with_count_background);
            Drawable drawableLayer1 = layerDrawable.findDrawableByLayerId(R.id.tab_with_count_count);
            if (drawableLayer1 != null && (drawableLayer1 instanceof TabWithNumberDrawable))
                tabWithNumberDrawable = (TabWithNumberDrawable) drawableLayer1;
            else
                tabWithNumberDrawable = new TabWithNumberDrawable(context);

            layerArray = new Drawable[2];
            layerArray[0] = drawbaleLayer;
            layerArray[1] = tabWithNumberDrawable;
        }

        ((TabWithNumberDrawable) (layerArray[1])).setTabCount(count);
    }

    public static LayerDrawable getTabWithCount(Context context, int count)
    {
        setTabCount(context, count);
        // Each call returns a new LayerDrawable over the same cached layers, so a new count
        // changes what earlier returned drawables show once they redraw.
        return new LayerDrawable(layerArray);
    }
}
