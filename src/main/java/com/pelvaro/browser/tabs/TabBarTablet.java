/*
 * Keeps a static map from tab index to a pair made of a title TextView and a close button. Static
 * methods look tabs up by index to change the title, favicon, accessibility description, colours
 * and visibility of the close button. The index also serves as the view id of both views.
 * updateTabIndexes renumbers the map to 0..n-1 after removals and keeps the sorted order. Every
 * lookup except updateTabBackground needs the index to be present in the map.
 */
package com.pelvaro.browser.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import citrix.android.app.Application;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.common.util.RtlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class TabBarTablet
{

    /**
     * Shared by all instances and static calls. updateTabIndexes replaces it with a new map
     * instead of changing it in place.
     */
    private static ConcurrentHashMap<Integer, TabBarTablet> sTabBarsCache = new ConcurrentHashMap<Integer, TabBarTablet>();

    private TextView mTitle;

    private ImageButton mCloseTab;

    public TabBarTablet(TextView title, ImageButton closeTab)
    {
        mTitle = title;
        mCloseTab = closeTab;
    }

    /**
     * Puts this bar under the given index, replacing any earlier bar there, and sets both view ids
     * to that index.
     */
    public void addTabBar(int i)
    {
        sTabBarsCache.put(i, this);
        mTitle.setId(i);
        mCloseTab.setId(i);
    }

    public static void removeTabBar(int i)
    {
        sTabBarsCache.remove(i);
    }

    /**
     * Returns the parent of the close button for the tab at index.
     */
    public static ViewParent getParent(int index)
    {
        return sTabBarsCache.get(index).mCloseTab.getParent();
    }

    /**
     * Example: keys {0, 2, 5} become 0, 1, 2 in that order, and the view ids of each bar change to
     * match.
     */
    public static void updateTabIndexes()
    {
        ArrayList<Integer> keys = new ArrayList<Integer>(sTabBarsCache.keySet());
        Collections.sort(keys);
        int index = 0;
        ConcurrentHashMap<Integer, TabBarTablet> newCache = new ConcurrentHashMap<Integer, TabBarTablet>();
        for (Integer key : keys)
        {
            TabBarTablet tabCtlg = sTabBarsCache.get(key);
            tabCtlg.mTitle.setId(index);
            tabCtlg.mCloseTab.setId(index);
            newCache.put(index, tabCtlg);
            index++;
        }
        // Until this assignment, other callers still see the old map with the old keys.
        sTabBarsCache = newCache;
    }

    public static void updateFavicon(Drawable favicon, int index)
    {
        TabBarTablet tabBar = sTabBarsCache.get(index);
        /** Consider RTL configuration **/
        if (RtlUtil.isRTL())
        {
            tabBar.mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, favicon, null);
        }
        else
        {
            tabBar.mTitle.setCompoundDrawablesWithIntrinsicBounds(favicon, null, null, null);
        }
        // The gap between the favicon and the title text is fixed at 10 pixels.
        tabBar.mTitle.setCompoundDrawablePadding(10);
    }

    public static void updateTitle(int index, String title, boolean highlight)
    {
        String description;
        TabBarTablet tabBar = sTabBarsCache.get(index);
        tabBar.mTitle.setText(title);
        // Both format strings take the title as their argument, and the chosen one becomes the
        // content description.
        if (highlight)
            description = String.format(
                Application.getString(WebViewActivity.getBrowserApplication(), R.string.str_tab_selected), title);
        else
            description = String.format(
                Application.getString(WebViewActivity.getBrowserApplication(), R.string.str_tab_unselected), title);
        tabBar.mTitle.setContentDescription(description);
    }

    public static void removeAll()
    {
        sTabBarsCache.clear();
    }

    public static void hideClose()
    {
        // Acts only on the tab at TabsCache's last index. showClose below is its counterpart.
        sTabBarsCache.get(TabsCache.instance().getLastIndex()).mCloseTab.setVisibility(View.INVISIBLE);
    }

    public static void showClose()
    {
        sTabBarsCache.get(TabsCache.instance().getLastIndex()).mCloseTab.setVisibility(View.VISIBLE);
    }

    public static void updateTabBackground(Context context, int index, boolean selected)
    {
        TabBarTablet tabBar = sTabBarsCache.get(index);
        // This is the only lookup here that ignores an index missing from the map.
        if (tabBar != null)
        {
            tabBar.mCloseTab.setImageResource(R.drawable.ic_close_black_svg);
            tabBar.mCloseTab.setBackgroundResource(selected ? R.color.solid_background
                : R.color.tab_bar_background);
            ((LinearLayout) tabBar.mCloseTab.getParent()).setBackgroundResource(selected ? R.color.solid_background
                : R.color.tab_bar_background);
            // The close button's parent is cast to LinearLayout, so the layout must use one. The
            // title colour follows the selection state as well.
            int color = citrix.android.content.Context.getResources(context).getColor(
                selected ? R.color.tab_title_selected : R.color.tab_title);
            String mDescriptionString;
            tabBar.mTitle.setTextColor(color);
            if (selected)
            {
                mDescriptionString = citrix.android.content.Context.getString(context, R.string.str_tab_selected);
            }
            else
            {
                mDescriptionString = citrix.android.content.Context.getString(context, R.string.str_tab_unselected);
            }
            Log.d("Description String", mDescriptionString);
            Log.d("Highlight = ", selected + "");
            // The description is built from the title text the view currently shows, not from a
            // title passed in.
            tabBar.mTitle.setContentDescription(String.format(mDescriptionString, tabBar.mTitle.getText()));
        }
    }
}
