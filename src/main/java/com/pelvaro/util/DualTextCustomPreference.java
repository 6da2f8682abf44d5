/*
 * A preference row that adds a widget layout holding a second text view beside the standard title,
 * and shows a stored string in it. onCreateView keeps the whole row view, and onBindView posts a
 * sizing step that reads that row's width after layout. setTitleText stores the string, and it
 * reaches the view only once a bind has found it.
 */
package com.pelvaro.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaro.Log;
import com.pelvaro.browser.R;

public class DualTextCustomPreference extends Preference {

    private final String TAG = DualTextCustomPreference.class.getName();
    private View mParentLayout;
    private TextView mTitleText;
    private String mTitleTextString;

    public DualTextCustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.set_home_custompreference);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Kept so the posted runnable can measure the whole row after layout.
        this.mParentLayout = super.onCreateView(parent);
        return this.mParentLayout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.mTitleText = (TextView) citrix.android.view.View.findViewById(view, R.id.url_text);
        this.mTitleText.setText(this.mTitleTextString);
        // Posted so the row has been laid out and getWidth is non-zero; e.g. a 900-pixel row gives
        // 600 minus the offset dimension.
        this.mTitleText.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams linearLayout = DualTextCustomPreference.this.mTitleText.getLayoutParams();
                linearLayout.width = DualTextCustomPreference.this.mParentLayout.getWidth() * 2 / 3;
                linearLayout.width -= citrix.android.content.Context.getResources(DualTextCustomPreference.this.getContext()).getDimensionPixelSize(R.dimen.home_url_layout_width_offset);
                // -1 is MATCH_PARENT, so the text fills the row's height.
                linearLayout.height = -1;
                DualTextCustomPreference.this.mTitleText.setLayoutParams(linearLayout);
            }
        });
        ((TextView) citrix.android.view.View.findViewById(view, android.R.id.title)).setTextSize(citrix.android.content.Context.getResources(getContext()).getInteger(R.integer.advanced_home_text_size));
    }

    public void setTitleText(String titleText) {
        Log.d(this.TAG, "mTitleText = " + titleText);
        this.mTitleTextString = titleText;
        TextView textView = this.mTitleText;
        // Null until the first bind, and onBindView applies the stored string at that point.
        if (textView != null) {
            textView.setText(this.mTitleTextString);
        }
    }
}
