/*
 * Helpers that restyle an AppCompat action bar and toolbar. drawActionBarTitle fetches the support
 * action bar and passes it to drawActionBarWithTitleCentered. That method inflates a centred-title
 * layout, installs it as the custom view on a white, flat bar, and then strips the parent
 * toolbar's padding and insets. A separate helper spreads a toolbar's children evenly across the
 * screen width.
 */
package com.pelvaro.browser;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import citrix.android.app.Activity;
import citrix.android.view.ViewGroup;

public class WebViewCommon {

    public static void drawActionBarWithTitleCentered(final AppCompatActivity activity, ActionBar actionBar, int resId, boolean isTitle) {
        LayoutInflater inflator = activity.getLayoutInflater();
        // Display our custom action bar layout
        View v = inflator.inflate(R.layout.action_bar_center_title_with_back, null);
        // Set the title text
        TextView tv = (TextView) citrix.android.view.View.findViewById(v, R.id.title);
        if (tv != null) {
            tv.setText(resId);
        }
        // Hide the "back" button in title mode, otherwise let it go back
        View backView = citrix.android.view.View.findViewById(v, R.id.image_back);
        // In title mode the back image is removed from the layout; otherwise tapping it calls the
        // activity's onBackPressed.
        if (backView != null) {
            if (isTitle) {
                backView.setVisibility(View.GONE);
            } else {
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
            }
        }

        actionBar.setCustomView(v, new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Hide the home-button and title text but show the custom layout
        actionBar.setDisplayShowHomeEnabled(false);
        // Setting DISPLAY_SHOW_CUSTOM alone clears every other display flag, so only the custom
        // view is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setBackgroundDrawable(new ColorDrawable(Activity.getResources(activity).getColor(android.R.color.white)));
        actionBar.setElevation(0);
        // This must follow setCustomView, because the helper casts the view's parent to a Toolbar,
        // and that parent exists only once the view is attached.
        setInsetsForParentToolBar(v);
    }

    public static void drawActionBarTitle(final AppCompatActivity activity, int resId, boolean isTitle) {
        ActionBar actionBar = activity.getSupportActionBar();
        drawActionBarWithTitleCentered(activity, actionBar, resId, isTitle);
    }

    public static void setInsetsForParentToolBar(View v) {
        // Remove the padding and insets of the parent toolbar
        Toolbar parent = (Toolbar) v.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);
    }

    // for menu items to display equidistant
    public static void setMenuItemsAtEqualDistanceInToolbar(Toolbar toolBar) {
        toolBar.setContentInsetsAbsolute(0, 0 );
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Each child gets an equal share of the full screen width, e.g. 1080 px over 4 children
        // gives 270 px each. The toolbar must have at least one child, and all children share this
        // one params object.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(width / ViewGroup.getChildCount(toolBar), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < ViewGroup.getChildCount(toolBar); i++) {
            View v = ViewGroup.getChildAt(toolBar,i);
            v.setLayoutParams(params);
        }
    }
}
