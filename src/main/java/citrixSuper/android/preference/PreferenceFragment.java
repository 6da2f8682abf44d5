package citrixSuper.android.preference;

import android.os.Bundle;

/**
 * Stands between the app's preference fragments and android.preference.PreferenceFragment:
 * onActivityCreated calls ctx_onActivityCreated, which subclasses override; its default calls the
 * framework's onActivityCreated.
 */
public class PreferenceFragment extends android.preference.PreferenceFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ctx_onActivityCreated(savedInstanceState);
    }

    public void ctx_onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
