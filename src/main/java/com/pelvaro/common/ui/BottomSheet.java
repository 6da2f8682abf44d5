/*
 * Shows the inherited option list in a dialog pinned to the bottom edge, spanning the full width
 * and dimming what is behind it. show first lets ActionSheet inflate mView and the adapter, then
 * wraps mView in a new dialog. Dismissing, whether from a tap through ActionSheet.onClick or from
 * the dialog itself, calls the callback's onDismiss.
 */
package com.pelvaro.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pelvaro.media.R;

/**
 * This class shows the action sheet in a dialog anchored at the bottom of the screen.
 */
public class BottomSheet extends ActionSheet {

    private Dialog mBottomSheet;
    private Context mContext;

    public BottomSheet(Context context, int menuId, IActionSheetCallback callback) {
        super(context, menuId, callback);
        mContext = context;
    }

    public BottomSheet(Context context, String headerText, int menuId, IActionSheetCallback callback) {
        super(context, headerText, menuId, callback);
        mContext = context;
    }

    @Override
    public final void show() {
        super.show();
        // A new dialog is created on each show, so mBottomSheet always refers to the most recent
        // one.
        mBottomSheet = new BottomSheetDialog(mContext);
        mBottomSheet.show();
    }

    private class BottomSheetDialog extends Dialog {

        public BottomSheetDialog(Context context) {
            super(context, R.style.DialogSlideAnim);
        }

        @Override
        public void show() {
            Window window = getWindow();

            // The content is set here rather than in the constructor because mView exists only
            // after ActionSheet.show has run.
            setContentView(BottomSheet.this.mView);
            WindowManager.LayoutParams wlmp = new WindowManager.LayoutParams();
            // Copying the current attributes keeps the style's settings, such as its animation,
            // and changes only the fields set below.
            wlmp.copyFrom(window.getAttributes());
            wlmp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlmp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
            wlmp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wlmp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(wlmp);
            super.show();
        }

        @Override
        public void dismiss() {
            super.dismiss();

            // The callback is told of every dismissal of the dialog, including ones that start in
            // the dialog itself.
            if (null != BottomSheet.this.mCallback) {
                BottomSheet.this.mCallback.onDismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // Calling this before show does nothing.
        if (null != mBottomSheet) {
            mBottomSheet.dismiss();
        }
    }

    @Override
    protected int getWidth() {
        // MATCH_PARENT is the constant -1, not a width in pixels.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
