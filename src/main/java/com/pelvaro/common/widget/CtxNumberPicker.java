/*
 * Number picker that does not wrap, keeps focus off its inner views, and on construction swaps in
 * a divider drawable and height. Every constructor runs init, which reads the height from a
 * dimension resource and passes it with the drawable to customizeNumberPicker. On API 29 and above
 * only the height is applied, through the public setter. Below that, the parent's private divider
 * fields are written by reflection, and a lookup or access failure logs a warning and returns
 * false without redrawing.
 */
package com.pelvaro.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;

import com.pelvaro.Log;
import com.pelvaro.common.util.Utilities;
import com.pelvaro.media.R;

import java.lang.reflect.Field;

/**
 * CtxNumberPicker is a {@link android.widget.NumberPicker} implementation that customizes the selection divider.
 */
public class CtxNumberPicker extends NumberPicker
{

   private static final String TAG = CtxNumberPicker.class.getSimpleName();

   private InputMethodManager mInputMethodManager;
   /**
    * Divider height in pixels, read from the resource on the first init of this instance.
    */
   private int sSelectionDividerHeight;
   private int sAppThemeColor;
   /**
    * Guards the resource read above; it is per instance, so each new picker reads the dimension
    * once.
    */
   private boolean sInit = false;

   public CtxNumberPicker(Context context)
   {
      super(context);
      init();
   }

   public CtxNumberPicker(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init();
   }

   public CtxNumberPicker(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      init();
   }

   @TargetApi(21)
   public CtxNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
   {
      super(context, attrs, defStyleAttr, defStyleRes);
      init();
   }

   private void init()
   {
      // Without wrapping, scrolling stops at the min and max values instead of cycling from max
      // back to min.
      setWrapSelectorWheel(false);
      // Blocks the embedded text field from taking focus, so the value changes only by scrolling
      // or tapping.
      setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
      Resources res = getResources();

      mInputMethodManager = (InputMethodManager) citrix.android.content.Context.getSystemService(getContext(), Context.INPUT_METHOD_SERVICE);

      if(!sInit)
      {
         // getDimension returns float pixels and the cast truncates, so 2.75 becomes 2.
         sSelectionDividerHeight = (int) res.getDimension(R.dimen.ctx_selection_divider_height);
         sInit = true;
      }

      customizeNumberPicker(Utilities.getDrawable(getContext(),R.drawable.horizontal_divider),sSelectionDividerHeight);
   }

   /**
    * Set a divider both drawable and height
    *
    * @param mDividerDrawable a drawable to act as the divider
    * @param mSelectionDividerHeight divider height in pixels
    * @return true in case of success and so, if the override can be confirmed..
    */
   public boolean customizeNumberPicker(Drawable mDividerDrawable, int mSelectionDividerHeight)
   {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
         setSelectionDividerHeight(mSelectionDividerHeight);
      }
      else
      {
         // Older platforms expose no setter, so the private fields are set through reflection
         try
         {
            Class<?> numberPickerClass = NumberPicker.class;
            // The name must match the platform's private field exactly, or NoSuchFieldException
            // sends control to the catch below.
            Field mSelectionDivider = numberPickerClass.getDeclaredField("mSelectionDivider");
            mSelectionDivider.setAccessible(true);
            mSelectionDivider.set(this, mDividerDrawable);

            Field mSelectionDividerHeightField = numberPickerClass.getDeclaredField("mSelectionDividerHeight");
            mSelectionDividerHeightField.setAccessible(true);
            // The int is boxed to Integer and unboxed by reflection into the int field.
            mSelectionDividerHeightField.set(this, mSelectionDividerHeight);
         }
         catch(NoSuchFieldException | IllegalAccessException e)
         {
            Log.w(TAG, "Couldn't customize CtxNumberPicker. Reason:  exception occurred " + e
                  .getMessage());
            return false;
         }
      }
      // Redraws so the new divider shows at once rather than on the next layout pass.
      invalidate();
      return true;
   }
}
