/*
 * Builds a list of options from a menu resource and reports taps to a callback; subclasses supply
 * the window that holds the list, its width and its dismissal. The constructor reads colors and
 * sizes from resources; show inflates the layout and builds an adapter, and the adapter inflates
 * the menu through a PopupMenu, lets the callback edit it, and adds a cancel item when enabled.
 * Flags that shape the list, such as showCancelMenu, must be set before show, and getHeight and
 * showHeader(boolean) need show to have run, because they use mHeader and the adapter.
 */
package com.pelvaro.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvaro.media.R;

@SuppressWarnings("boxing")
public abstract class ActionSheet implements View.OnClickListener {

    private int mMenuId;
    private String mHeaderText;

    protected IActionSheetCallback mCallback;

    private ActionSheetAdapter mActionSheetAdapter;
    private Context mContext;

    protected View mView;

    /**
     * Set only when the adapter adds a cancel item; a tap on it dismisses without calling the
     * callback.
     */
    private MenuItem mCancelItem;

    private boolean mShowHeader = false;

    /**
     * These colors are static, so all instances share them and each construction overwrites them.
     */
    private static int mRedColor;
    private static int mTextColorEnabled;
    private static int mTextColorDisabled;
    private int mActionSheetHeaderExtraHeight;
    private int mActionSheetOptionHeight;
    private int mDividerWidth;
    private float mDensity;
    /**
     * Read when show builds the adapter, so showCancelMenu only takes effect if it is called
     * before show.
     */
    private boolean mIncludeCancel = true;
    private TextView mHeader;

    public ActionSheet(Context context, int menuId, IActionSheetCallback callback) {
        this.mMenuId = menuId;
        this.mContext = context;
        this.mCallback = callback;
        initView();
    }

    public ActionSheet(Context context, String headerText, int menuId, IActionSheetCallback callback) {
        this(context, menuId, callback);
        this.mHeaderText = headerText;

        // The header starts visible only when non-null text is given.
        if (mHeaderText != null) {
            mShowHeader = true;
        }
    }

    public void show() {
        // Each call inflates a new view and builds a new adapter, replacing the ones from any
        // earlier show.
        mView = LayoutInflater.from(mContext).inflate(R.layout.action_sheet_menu, null);
        mHeader = (TextView) citrix.android.view.View.findViewById(mView, R.id.header);
        // The scrolling movement method lets a header too long for its view be scrolled.
        mHeader.setMovementMethod(new ScrollingMovementMethod());
        showHeader();
        ListView listView = (ListView) citrix.android.view.View.findViewById(mView, R.id.actioSheetListView);
        listView.setDivider(null);

        mActionSheetAdapter = new ActionSheetAdapter(mContext, mMenuId);

        listView.setAdapter(mActionSheetAdapter);
    }

    /**
     * Only stores the text; it appears on screen at the next showHeader or show.
     */
    public void setHeader(String headerText) {
        this.mHeaderText = headerText;
    }

    /**
     * Must follow show, because mHeader is created there.
     */
    public void showHeader(boolean showHeader) {
        this.mShowHeader = showHeader;
        showHeader();
    }

    private void showHeader() {
        mHeader.setText(mHeaderText);
        mHeader.setVisibility(mShowHeader ? View.VISIBLE : View.GONE);
    }

    public void showCancelMenu(boolean showCancel) {
        mIncludeCancel = showCancel;
    }

    private void initView() {
        final Resources res = citrix.android.content.Context.getResources(mContext);

        mRedColor = res.getColor(R.color.action_sheet_option_highlighted_color);
        mTextColorEnabled = res.getColor(R.color.action_sheet_option_enabled_color);
        mTextColorDisabled = res.getColor(R.color.action_sheet_option_disabled_color);

        mActionSheetHeaderExtraHeight = (int) res.getDimension(R.dimen.action_sheet_header_extra_height);
        mActionSheetOptionHeight = (int) res.getDimension(R.dimen.action_sheet_option_height);
        mDividerWidth = (int) res.getDimension(R.dimen.action_sheet__one_pixel);
        mDensity = citrix.android.content.Context.getResources(mContext).getDisplayMetrics().density;
    }

    protected abstract int getWidth();

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();

        // The tag is the MenuItem that getView stored on the row.
        if (null != tag && tag instanceof MenuItem) {
            MenuItem m = (MenuItem) tag;
            if (mCancelItem != m) {
                mCallback.onActionSheetOptionClick(m);
            }
        }

        // Every tap that reaches here dismisses the sheet, including cancel.
        dismiss();
    }

    public abstract void dismiss();

    /**
     * Returns the height of the ActionSheet.
     * @return the height in pixels of all options, the header when visible and the cancel divider
     */
    protected int getHeight() {
        // Needs show to have run. When the density is fractional, each option gets one extra
        // pixel; for example, density 1.5 and a 64 px option give 64 / 1.5 = 42.67, so 65 px per
        // row and 260 px for four rows.
        int singleOptionsHeight = mActionSheetOptionHeight;

        if (losingPixels(singleOptionsHeight)) {
            singleOptionsHeight++;
        }
        int height = mActionSheetAdapter.getCount() * singleOptionsHeight;

        if (View.VISIBLE == mHeader.getVisibility()) {
            // A chat bubble sheet measures the header bounded by its own width so the text wraps
            // to fit; other sheets measure it without limits.
            if (this instanceof ChatBubblePopupSheet) {

                int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                mHeader.measure(widthSpec, heightSpec);
            } else {
                mHeader.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            }
            int headerHeight = mHeader.getMeasuredHeight();

            height += headerHeight + mActionSheetHeaderExtraHeight;

            if (losingPixels(mActionSheetHeaderExtraHeight)) {
                height++;
            }
        }

        // Adds one divider width when the list has a cancel item.
        if (mIncludeCancel) {
            height += mDividerWidth;
        }

        return height;
    }

    /**
     * True only when the density is fractional and the size does not convert to a whole number of
     * dp; at density 1.5, 30 px gives 20 (false) and 31 px gives 20.67 (true).
     */
    private boolean losingPixels(int pixel) {
        return mDensity % 1 != 0 && mDensity != 0 && pixel / mDensity % 1 != 0;
    }

    private class ActionSheetAdapter extends ArrayAdapter<MenuItem> {
        private LayoutInflater mInflater;
        private Menu mMenu;

        public ActionSheetAdapter(Context c, int menuId) {
            // The -1 resource is never inflated, because getView is overridden and builds its own
            // rows.
            super(c, -1);
            // A detached anchor view exists only so a PopupMenu can inflate the menu resource; the
            // popup is never shown.
            View anchor = citrix.android.view.View.createObject(c);
            PopupMenu popupMenu = new PopupMenu(c, anchor);
            mMenu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(menuId, mMenu);
            mInflater = LayoutInflater.from(c);
            // The callback edits the menu before the cancel item is added, so it never sees that
            // item.
            if (mCallback != null) {
                mCallback.onPrepareActionSheetView(mMenu);
            }

            if (mIncludeCancel) {
                mCancelItem = mMenu.add(0, R.id.cancel, 0, android.R.string.cancel);
            }
        }

        @Override
        public int getCount() {
            return mMenu.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart by their tag and their view id.
            return 0;
        }

        @Override
        public MenuItem getItem(int position) {
            // Positions past the end give null, which getView handles by leaving the row's text
            // and listener alone.
            if (position < getCount()) {
                return mMenu.getItem(position);
            }

            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.action_sheet_list_item, parent, false);
            }

            TextView textView = (TextView) citrix.android.view.View.findViewById(convertView, R.id.actionSheet_listViewItem_Text);
            View divider = citrix.android.view.View.findViewById(convertView, R.id.divider);

            MenuItem menuItem = getItem(position);

            if (null != menuItem) {
                textView.setText(menuItem.getTitle());
                boolean enabled = menuItem.isEnabled();
                textView.setEnabled(enabled);

                // A checkable item gets the highlight color whether it is enabled or not.
                if (menuItem.isCheckable()) {
                    textView.setTextColor(mRedColor);
                } else if (enabled) {
                    textView.setTextColor(mTextColorEnabled);
                } else {
                    textView.setTextColor(mTextColorDisabled);
                }

                // Disabled rows are made non-clickable, so they never reach onClick.
                if (enabled) {
                    convertView.setClickable(true);
                    convertView.setOnClickListener(ActionSheet.this);
                } else {
                    convertView.setClickable(false);
                }

                // The row's view id is set to the menu item's id.
                convertView.setId(menuItem.getItemId());
            }

            // Only the last row can show its divider, and only when a cancel item was added.
            boolean showDivider = position == getCount() - 1 && mIncludeCancel;
            divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
            // onClick reads this tag back to find which item was tapped.
            convertView.setTag(menuItem);
            return convertView;
        }
    }

    /**
     * onPrepareActionSheetView runs while the menu is built, onActionSheetOptionClick runs for
     * every tap except cancel, and onDismiss is called by subclasses that support it.
     */
    public interface IActionSheetCallback {
        public void onDismiss();

        public void onActionSheetOptionClick(MenuItem m);

        public void onPrepareActionSheetView(Menu menu);
    }
}
