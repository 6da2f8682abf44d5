/*
 * Shows a read-only list of disabled features on a preference screen. onCreate starts a background
 * task that loads the disabled features and drops those for which LaunchDarklyFeatures allows no
 * user interaction. When the task ends with a non-empty list, the list view from onCreateView gets
 * an adapter that shows each feature's display name. onDestroy cancels the task.
 */
package com.pelvaro.browser.launchdarkly;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import citrixSuper.android.preference.PreferenceFragment;

import com.pelvaro.browser.R;
import com.pelvaro.browser.database.Feature;

import java.util.ArrayList;
import java.util.Iterator;

public class DisabledFeaturesFragment extends PreferenceFragment
{
    private ListView mListView;
    private BaseAdapter mAdapter;
    private AsyncTask mTask;

    public static final String NAME = "com.pelvaro.browser.launchdarkly.DisabledFeaturesFragment";

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // executeOnExecutor with the thread pool lets this load run alongside other AsyncTasks
        // instead of waiting in the default serial queue.
        mTask = new AsyncTask<Void, Void, ArrayList<Feature>>()
        {
            @Override
            protected ArrayList<Feature> doInBackground(Void... voids)
            {
                ArrayList<Feature> features = Feature.getDisabledFeatureList(getActivity());
                if (features != null)
                {
                    // An explicit iterator lets entries be removed during the walk without a
                    // ConcurrentModificationException.
                    for (Iterator<Feature> iterator = features.iterator(); iterator.hasNext();)
                    {
                        // After cancellation AsyncTask calls onCancelled instead of onPostExecute,
                        // so a list left part-filtered by the early break is never shown.
                        if (isCancelled())
                        {
                            break;
                        }
                        Feature feature = iterator.next();
                        boolean noUserInteraction = !LaunchDarklyFeatures.getInstance()
                                .canHaveUserInteraction(getActivity(), feature.getFeatureName());
                        if (noUserInteraction)
                        {
                            iterator.remove();
                        }
                    }
                }
                return features;
            }

            @Override
            protected void onPostExecute(ArrayList<Feature> disabledFeatures)
            {
                super.onPostExecute(disabledFeatures);
                // A null or empty list leaves the list view without an adapter, so nothing is
                // shown.
                if (disabledFeatures != null && disabledFeatures.size() > 0)
                {
                    mAdapter = new DisabledFeatureAdapter(getActivity(), disabledFeatures);
                    mListView.setAdapter(mAdapter);
                    // Rows draw their own divider view, so the list's divider is turned off.
                    mListView.setDivider(null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.disabled_features, container, false);
        mListView = (ListView) citrix.android.view.View.findViewById(rootView, R.id.disabledFeatureListView);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mTask != null)
        {
            // Passing true interrupts the background thread if it is still running, and the
            // cancellation keeps onPostExecute from running after the fragment is destroyed.
            mTask.cancel(true);
        }
    }

    private class DisabledFeatureAdapter extends ArrayAdapter<Feature>
    {

        private ArrayList<Feature> mFeatures;
        private LayoutInflater mInflater;

        public DisabledFeatureAdapter(Context context, ArrayList<Feature> features)
        {
            // -1 stands in for the row layout because getView inflates its own; getCount and
            // getItem read mFeatures, not the ArrayAdapter's own list.
            super(context, -1);
            this.mFeatures = features;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Every row is disabled, so rows cannot be tapped or selected.
            return false;
        }

        @Override
        public int getCount()
        {
            return mFeatures != null ? mFeatures.size() : 0;
        }

        @Override
        public Feature getItem(int i)
        {
            if (i < getCount())
            {
                return mFeatures.get(i);
            }
            return null;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if (view == null)
            {
                view = mInflater.inflate(R.layout.disabled_features_list_item, viewGroup, false);
            }

            TextView featureNameText = (TextView) citrix.android.view.View.findViewById(view, R.id.disabled_feature_list_text);
            View divider = citrix.android.view.View.findViewById(view, R.id.divider);
            // The last row hides its divider: with three features, position 2 gets GONE and
            // positions 0 and 1 get VISIBLE.
            divider.setVisibility(getCount() - 1 == i ? View.GONE : View.VISIBLE);

            Feature feature = getItem(i);
            LaunchDarklyFeatures.Features ldFeature = null;
            if (feature != null)
            {
                ldFeature = LaunchDarklyFeatures.getInstance().getFeatures(feature.getFeatureName());
            }

            // The text is set only when the feature name maps to a LaunchDarklyFeatures entry.
            if (ldFeature != null)
            {
                featureNameText.setText(ldFeature.getDisplayNameResourceId());
            }

            return view;
        }
    }
}
