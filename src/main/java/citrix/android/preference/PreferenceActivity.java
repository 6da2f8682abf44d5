package citrix.android.preference;

import citrix.android.app.Activity;

/**
 * Static counterparts of {@link android.preference.PreferenceActivity}: the activity and context
 * members it inherits, from {@link Activity}.
 */
public class PreferenceActivity extends Activity {
}
