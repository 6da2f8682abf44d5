/*
 * Check box preference whose title text size comes from an integer resource, applied each time the
 * row view is bound.
 */
package com.pelvaro.util;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.browser.R;

public class CtxCheckBoxPreference extends CheckBoxPreference {
    /**
     * CtxCheckBoxPreference constructor
     *
     * @param context
     */
    public CtxCheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * CtxCheckBoxPreference constructor
     *
     * @param context
     * @param attrs
     */
    public CtxCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * CtxCheckBoxPreference constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CtxCheckBoxPreference(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.preference.Preference#onBindView(android.view.View)
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onBindView(View view) {
        // The base bind sets up the title first. The size is changed afterwards so the base bind
        // does not overwrite it.
        super.onBindView(view);
        TextView titleView = ((TextView) citrix.android.view.View.findViewById(view,
                android.R.id.title));
        // Single-argument setTextSize treats the value as scaled pixels, so a resource value of 16
        // gives 16sp.
        titleView.setTextSize(citrix.android.content.Context.getResources(getContext()).getInteger(
                R.integer.advanced_checkbox_text_size));
    }
}
