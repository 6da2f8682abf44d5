package com.pelvaro.browser;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import citrix.android.app.Activity;
import citrix.android.content.Intent;

import com.pelvaro.Log;
import com.pelvaro.common.migration.MigrationBaseActivity;
import com.pelvaro.util.Util;

/**
 * Fills in the shared migration screen with this app's name, export activity and package name.
 * Start and stop mark the screen as showing in ActivityStateManager and adjust its count, phones
 * are held in portrait, and destroying the screen saves the time it was last viewed.
 */
public class MigrationBaseActivityImpl extends MigrationBaseActivity {

    private static final String TAG = MigrationBaseActivityImpl.class.getSimpleName();

    @Override
    protected void startExportSetting() {
        // Opens the preference export screen with request code 1000.
        Activity.startActivityForResult(this,
                                        Intent.createObject(this, PreferenceExporterActivity.class),
                                        1000);
    }

    @Override
    protected String getAppName() {
        return Activity.getString(this, R.string.migration_app_name);
    }

    @Override
    protected void ctx_onStop() {
        super.ctx_onStop();

        // Undoes ctx_onStart: decrements the count and clears the showing flag.
        ActivityStateManager.getInstance(this, 0).decrement();
        ActivityStateManager.getInstance(this, 0).setShowing(false);
    }

    @Override
    protected void ctx_onStart() {
        super.ctx_onStart();

        Log.d(TAG, "Showing migration guide");
        // Paired with ctx_onStop, which reverses both calls.
        ActivityStateManager.getInstance(this, 0).setShowing(true);
        ActivityStateManager.getInstance(this, 0).increment();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // Only phones are locked to portrait, before the base class creates its views.
        if (!Util.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onMAMCreate(savedInstanceState);
    }

    /**
     * commit writes the last-viewed time synchronously before the base class's destroy runs.
     */
    @Override
    public void onMAMDestroy() {
        // Update the last viewed time
        ((MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext())
                .getPrefsInstance().edit().putLong("last_migration_guide_viewed_time",
                System.currentTimeMillis()).commit();

        super.onMAMDestroy();
    }

    @Override
    protected String getPlayStorePackageName() {
        // Fixed package name returned to the base migration screen.
        return "com.pelvaro.browser.droid";
    }

    @Override
    protected boolean isExportSettingSupported() {
        // Reports export as supported to the base class.
        return true;
    }
}
