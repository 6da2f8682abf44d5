/*
 * Adds a tap-to-clear icon to an editable text field, placed in the left compound-drawable slot
 * when RtlUtil.isRTL() is true and the right one otherwise. The icon shows only while the field
 * has focus and holds text. The view registers itself as its own touch and focus listener, so
 * listeners set by callers are stored and called after its own handling.
 */
package com.pelvaro.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelvaro.browser.R;
import com.pelvaro.common.util.RtlUtil;

public class EditTextWithClearButton extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener {
    /**
     * Kept while hidden, because hiding empties the drawable slot and onTouch still needs the
     * icon's width.
     */
    private Drawable mClearButton;
    private ClearListener mClearListener;
    private View.OnFocusChangeListener mOnFocusChangeListener;
    private View.OnTouchListener mOnTouchListener;

    public interface ClearListener {
        void onClearButtonClicked();
    }

    public void setListener(ClearListener listener) {
        this.mClearListener = listener;
    }

    public EditTextWithClearButton(Context context) {
        super(context);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Stores the caller's listener instead of registering it, so this view's onTouch stays
        // installed and forwards to it.
        this.mOnTouchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        this.mOnFocusChangeListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        // The clear zone counts only while the icon is in its slot and spans the icon's width
        // inside the padding: width 500, right padding 20 and icon width 48 give x > 432 in
        // left-to-right layout.
        if ((RtlUtil.isRTL() ? getCompoundDrawables()[0] : getCompoundDrawables()[2]) == null ? false : RtlUtil.isRTL() ? event.getX() < this.mClearButton.getIntrinsicWidth() + getPaddingLeft() : event.getX() > (getWidth() - getPaddingRight()) - this.mClearButton.getIntrinsicWidth()) {
            // Text is cleared only for action code 1, yet every event inside the zone returns
            // true, so the caller's listener never sees touches on the icon.
            if (event.getAction() == 1) {
                setText("");
                ClearListener clearListener = this.mClearListener;
                if (clearListener != null) {
                    clearListener.onClearButtonClicked();
                }
            }
            return true;
        }
        View.OnTouchListener onTouchListener = this.mOnTouchListener;
        if (onTouchListener != null) {
            result = onTouchListener.onTouch(view, event);
        }
        return result;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // Gaining focus shows the icon only if there is text, and losing focus hides it whatever
        // the text.
        if (focused) {
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }
        View.OnFocusChangeListener onFocusChangeListener = this.mOnFocusChangeListener;
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, focused);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The superclass constructor can set text before init has assigned the icon, so the field
        // may still be null here.
        if (this.mClearButton != null) {
            setClearIconVisible(!TextUtils.isEmpty(text));
        }
    }

    private void init() {
        if (RtlUtil.isRTL()) {
            this.mClearButton = getCompoundDrawables()[0];
        } else {
            this.mClearButton = getCompoundDrawables()[2];
        }
        // When the trailing slot held no drawable, a default icon resource is loaded instead.
        if (this.mClearButton == null) {
            this.mClearButton = getResources().getDrawable(R.drawable.edittext_cancel_button, citrix.android.content.Context.getTheme(getContext()));
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set once
        // here.
        this.mClearButton.setBounds(0, 0, this.mClearButton.getIntrinsicWidth(), this.mClearButton.getIntrinsicHeight());
        setClearIconVisible(false);
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
    }

    public void setClearIconVisible(boolean visible) {
        Drawable clearDrawable = visible ? this.mClearButton : null;
        // Only the trailing slot changes, and the other three slots keep their current drawables.
        setCompoundDrawables(RtlUtil.isRTL() ? clearDrawable : getCompoundDrawables()[0], getCompoundDrawables()[1], RtlUtil.isRTL() ? getCompoundDrawables()[2] : clearDrawable, getCompoundDrawables()[3]);
    }
}
