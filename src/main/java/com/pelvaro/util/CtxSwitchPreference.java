/*
 * Switch preference that swaps in its own switch widget layout and wires that widget's check
 * changes back to the preference. On each bind, the widget is set to the stored state with its
 * listener detached, and then the listener is reattached. As a result, only user toggles reach the
 * change listener, which can veto them. Titles and summaries are aligned to the view start.
 */
package com.pelvaro.util;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvaro.browser.R;

public class CtxSwitchPreference extends SwitchPreference {

    /**
     * One listener instance is reused across every bind.
     */
    private final Listener mListener = new Listener();

    public CtxSwitchPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.slider_switch);
    }

    public CtxSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.slider_switch);
    }

    public CtxSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.slider_switch);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Found by the id in the custom widget layout. If it is absent or not Checkable, the state
        // sync is skipped.
        View checkableView = citrix.android.view.View.findViewById(view, R.id.the_switch);
        if (checkableView != null && checkableView instanceof Checkable) {
            if (checkableView instanceof Switch) {
                final Switch switchView = (Switch) checkableView;
                // Detached first so the setChecked below does not call into Listener and run
                // callChangeListener for a state that is already stored.
                switchView.setOnCheckedChangeListener(null);
            }

            ((Checkable) checkableView).setChecked(isChecked());

            if (checkableView instanceof Switch) {
                final Switch switchView = (Switch) checkableView;
                switchView.setOnCheckedChangeListener(mListener);
            }
        }
        TextView titleTextView = (TextView) citrix.android.view.View.findViewById(view, android.R.id.title);
        TextView summaryTextView = (TextView) citrix.android.view.View.findViewById(view, android.R.id.summary);
        if (titleTextView != null) {
            // View-start alignment follows layout direction, so right-to-left locales put the text
            // on the right.
            titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        if (summaryTextView != null) {
            summaryTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    private class Listener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!callChangeListener(isChecked)) {
                // Listener didn't like it, change it back.
                // CompoundButton will make sure we don't recurse.
                buttonView.setChecked(!isChecked);
                return;
            }

            // An accepted toggle updates the preference's own checked state.
            CtxSwitchPreference.this.setChecked(isChecked);
        }
    }

}
