/*
 * Replaces the text view's built-in text controls with a small popup for the address bar. Both
 * action mode callbacks refuse to start, so the system selection and insertion toolbars never
 * appear. A long press instead shows a themed PopupMenu whose menu depends on whether the field is
 * empty. Copy puts the whole text on the clipboard under the label "url" and shows a toast; paste
 * defers to the view's own paste. Both actions send an analytics event.
 */
package com.pelvaro.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;

import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;

public class AutoCompleteTextViewUtils {

    public static void setCustomCopyTextControls(final AutoCompleteTextView view, final Activity activity) {

        // Returning false from onCreateActionMode stops the insertion action mode from starting.
        view.setCustomInsertionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode,
                                               Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode,
                                               MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        // The same refusal for selection, so no system toolbar opens over selected text.
        view.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode,
                                               Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode,
                                               MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {

            @TargetApi(11)
            @Override
            public boolean onLongClick(final View v) {
                // Only an AutoCompleteTextView gets the popup. Any other view returns false, so
                // the long press is not consumed.
                if (v instanceof AutoCompleteTextView) {

                    // The wrapper applies the popup's theme without changing the activity's own
                    // theme.
                    ContextThemeWrapper wrapper = citrix.android.view.ContextThemeWrapper.createObject(activity, R.style.Citrix_Theme_ActionBarLargeTitle);
                    PopupMenu popup = new PopupMenu(wrapper, v);

                    // Empty text selects a different menu resource from non-empty text.
                    if (TextUtils.isEmpty(((AutoCompleteTextView) v).getText().toString())) {
                        popup.getMenuInflater().inflate(R.menu.url_bar_text_empty_menu, popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.url_bar_text_menu, popup.getMenu());
                    }

                    // Tints every item title with the action theme colour by spanning its whole
                    // length. For a four-letter title, the span covers indexes 0 to 4.
                    int color = citrix.android.app.Activity.getResources(activity).getColor(R.color.action_theme_color);
                    for (int i = 0; i < popup.getMenu().size(); i++) {
                        MenuItem item = popup.getMenu().getItem(i);
                        CharSequence title = item.getTitle();
                        SpannableString span = new SpannableString(title);
                        span.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
                        item.setTitle(span);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menuItemCopy:
                                    CharSequence charSequence = ((AutoCompleteTextView) v).getText().toString();
                                    if (charSequence != null) {
                                        // Copies the full current text, not just a selection.
                                        Util.setPrimaryClip("url", charSequence.toString(), activity);
                                        UserAlert.showToast(activity, R.string.copied_to_clipboard);
                                    }
                                    AnalyticsHelper.sendEvent("WebViewEvents", "AddressBarCopyURL", null, -1, activity);
                                    return true;

                                case R.id.menuItemPaste:
                                    /* Paste the contents from Clipboard */
                                    ((AutoCompleteTextView) v).onTextContextMenuItem(android.R.id.paste);
                                    AnalyticsHelper.sendEvent("WebViewEvents", "AddressBarPaste", null, -1, activity);
                                    return true;

                                // Other ids are consumed too, so the click goes no further.
                                default:
                                    return true;
                            }
                        }
                    });


                    popup.show();
                    // Consumes the long press so the default long-click handling does not also
                    // run.
                    return true;
                }
                return false;
            }
        });
    }
}
