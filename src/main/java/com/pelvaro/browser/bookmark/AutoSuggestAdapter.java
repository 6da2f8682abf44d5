package com.pelvaro.browser.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for the address bar: the sites opened (kept as rows of the bookmark provider, which
 * Clear history deletes unless bookmarked, saved or home page; newest row first) whose address
 * contains the typed text, ignoring case and the scheme. The filter keeps up to maxLines matches;
 * the list shows as many of them as the current orientation allows (setMaxLine).
 */
public class AutoSuggestAdapter extends ArrayAdapter<String> {
    private final int mMaxLines;
    private int mShowLines;
    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> matches = new ArrayList<String>();
            if (constraint != null) {
                String typed = stripScheme(constraint.toString().trim().toLowerCase(Locale.ROOT));
                try (Cursor sites = citrix.android.content.ContentResolver.query(
                        citrix.android.content.Context.getContentResolver(getContext()),
                        BookmarkAndFeatureContentProvider.CONTENT_URI, new String[] {"url"}, "url LIKE ?",
                        new String[] {"%" + typed + "%"}, "_id DESC")) {
                    while (sites != null && sites.moveToNext() && matches.size() < mMaxLines) {
                        String site = sites.getString(0);
                        if (typed.length() > 0 && stripScheme(site.toLowerCase(Locale.ROOT)).contains(typed)) {
                            matches.add(site);
                        }
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setNotifyOnChange(false);
            clear();
            addAll((List<String>) results.values);
            notifyDataSetChanged();
        }
    };

    public AutoSuggestAdapter(Context context, int resource, int textViewResourceId, List<String> sites,
            int showLines, int maxLines) {
        super(context, resource, textViewResourceId, new ArrayList<String>());
        if (sites != null) {
            for (String site : sites) {
                addSite(site);
            }
        }
        mShowLines = showLines;
        mMaxLines = maxLines;
    }

    public void setMaxLine(int showLines) {
        mShowLines = showLines;
        notifyDataSetChanged();
    }

    /** Remembers a site as a non-bookmark row; a site already known keeps its row. */
    public void addSite(String site) {
        if (site == null || site.trim().length() == 0) {
            return;
        }
        new InsertBookmark(getContext(), null, site, null, false).execute();
    }

    @Override
    public int getCount() {
        return Math.min(super.getCount(), mShowLines);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private static String stripScheme(String address) {
        int schemeEnd = address.indexOf("://");
        return schemeEnd == -1 ? address : address.substring(schemeEnd + 3);
    }
}
