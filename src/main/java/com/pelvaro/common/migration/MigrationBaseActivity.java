/*
 * Shows a full-screen prompt that moves the user from this app to another one. onMAMCreate reads a
 * grace period and a migration time from the launching intent and turns them into mTimeLeft, which
 * decides the countdown text, whether the close button is shown and whether back is allowed. The
 * download button checks the network, then either runs the subclass's export flow or calls
 * startMigration directly. An export result that comes back under REQUEST_CODE_START_EXPORT with
 * OK or RESULT_WM_NOT_INSTALLED also leads to startMigration, which opens the store page and then
 * asks to uninstall this package. Subclasses supply the store package, app name and export hooks.
 */
package com.pelvaro.common.migration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import citrix.android.app.Activity;

import com.pelvaro.Log;
import com.pelvaro.common.util.Utilities;
import com.pelvaro.media.R;
import com.microsoft.intune.mam.client.app.MAMActivity;

/**
 * Migration guide activity shows the migration screen prompting the user to migrate to the new app
 */
public abstract class MigrationBaseActivity extends MAMActivity {

    private static final String TAG = MigrationBaseActivity.class.getSimpleName();

    /**
     * Intent extra keys; onMAMCreate reads the grace period and migration time, and defaults each
     * to zero when absent.
     */
    public static final String EXTRA_GRACE_PERIOD = "gracePeriod";

    public static final String EXTRA_MIGRATION_TIME = "migrationTime";

    public static final String EXTRA_FORCE_MIGRATION_SCREEN_LAUNCH = "forceMigrationScreenLaunch";

    /**
     * Request code for starting the export
     */
    protected static final int REQUEST_CODE_START_EXPORT = 1000;

    /**
     * Export result code that still leads to starting the migration
     */
    public static final int RESULT_WM_NOT_INSTALLED = RESULT_FIRST_USER + 1;

    /**
     * Milliseconds to wait before the uninstall intent on releases older than Lollipop.
     */
    private static final int DELAY_POST_UNINSTALL_INTENT = 1000;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity; it
     * is used only to post the delayed uninstall.
     */
    private Handler mHandler;

    /**
     * Set in onMAMCreate; a positive value means the grace period is still running, which allows
     * back and shows the close button. Its unit is whatever the chosen display string states.
     */
    private long mTimeLeft = 0L;

    public MigrationBaseActivity() {
        mHandler = new Handler();
    }

    /**
     * When extend class needs to do some extra check before starting export, then implements this
     * method to return true
     * @return true when needs extra check action, otherwise, false
     */
    protected boolean needPrerequisiteCheck() {
        // The default of false sends a supported export straight to the confirmation dialog.
        return false;
    }

    /**
     * some extra action before do the export settings
     */
    protected void doPrerequisiteCheck() {
    }

    /**
     * Get the PlayStore package name
     * @return the package name for PlayStore
     */
    protected abstract String getPlayStorePackageName();

    /**
     * Get the App Name
     * @return the app name
     */
    protected abstract String getAppName();

    /**
     * start export settings
     */
    protected abstract void startExportSetting();

    /**
     * check if the current app support export settings
     * @return true when export settings is supported
     */
    protected abstract boolean isExportSettingSupported();

    /**
     * Starts the migration by sending intents to open the Play Store page of the new app and to
     * uninstall the current client.
     */
    @SuppressLint("InlinedApi")
    protected final void startMigration() {
        final Intent intuneStoreIntent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPlayStorePackageName()));
        citrix.android.content.Intent.addFlags(intuneStoreIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent uninstallIntent = citrix.android.content.Intent.createObject(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + Activity.getPackageName(this)));
        // The toast is built before branching so both paths show the same message when no activity
        // can handle the store intent.
        final Toast toast = Toast.makeText(this, R.string.migration_google_play_not_enabled, Toast.LENGTH_SHORT);
        // On Lollipop and later both intents start back to back. On older releases the uninstall
        // is posted one second after the store opens and gets FLAG_ACTIVITY_NEW_TASK.
        if (Utilities.isLollipopOrLater()) {
            try {
                // Both starts share one try, so if the store intent fails the uninstall intent is
                // never sent.
                Activity.startActivity(this, intuneStoreIntent);
                Activity.startActivity(this, uninstallIntent);
            } catch (final ActivityNotFoundException e) {
                toast.show();
                Log.i(TAG, "PlayStore could not be accessed. Check if it is installed and enabled");
            }
        } else {
            try {
                Activity.startActivity(this, intuneStoreIntent);
                // The delayed uninstall is posted only after the store intent started without
                // throwing.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        citrix.android.content.Intent.addFlags(uninstallIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                        Activity.startActivity(MigrationBaseActivity.this, uninstallIntent);
                    }
                }, DELAY_POST_UNINSTALL_INTENT);
            } catch (final ActivityNotFoundException e) {
                toast.show();
                Log.i(TAG, "PlayStore could not be accessed. Check if it is installed and enabled");
            }
        }
    }

    @Override
    public void onMAMActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);
        // Only the export request is handled, and only OK or RESULT_WM_NOT_INSTALLED
        // (RESULT_FIRST_USER + 1, which is 2) continue to the migration; any other result leaves
        // the user on this screen.
        switch (requestCode) {
        case REQUEST_CODE_START_EXPORT:
            switch (resultCode) {
            case RESULT_OK:
            case RESULT_WM_NOT_INSTALLED:
                startMigration();
                break;
            }
            break;
        }
    }

    @Override
    public void ctx_onBackPressed() {
        // Once the grace period is over, back is ignored, so with the close button gone the screen
        // cannot be left this way.
        if (mTimeLeft > 0) {
            super.ctx_onBackPressed();
        }
    }

    @Override
    public void onMAMCreate(final Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws, so this runs ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        boolean forceLaunch = false;
        int gracePeriod = citrix.android.content.Intent.getIntExtra(getIntent(), EXTRA_GRACE_PERIOD, 0);
        long migrationTime = citrix.android.content.Intent.getLongExtra(getIntent(), EXTRA_MIGRATION_TIME, 0);
        // A nonzero result from the call with true marks a forced launch and picks the hours text.
        // On zero, the call with false is used instead with the minutes text; for example, 0 then
        // 15 leaves forceLaunch false and shows 15 in the minutes string.
        mTimeLeft = Utilities.getTimeLeftForMigration(gracePeriod, migrationTime, true);
        if (mTimeLeft == 0L) {
            mTimeLeft = Utilities.getTimeLeftForMigration(gracePeriod, migrationTime, false);
        } else {
            forceLaunch = true;
        }

        setContentView(R.layout.migration_base_activity_layout);
        final View close = findViewById(R.id.migration_activity_close_button);
        final TextView download = (TextView) findViewById(R.id.migration_activity_download_button);
        final TextView subTitle = (TextView) findViewById(R.id.migration_activity_subtitle);
        final TextView title = (TextView) findViewById(R.id.migration_activity_title);
        // The subtitle and the footer are both formatted with the subclass's app name.
        subTitle.setText(Activity.getString(this, R.string.migration_activity_subtitle, getAppName()));
        final TextView gracePeriodText = (TextView) findViewById(R.id.migration_activity_grace_period_text);
        final TextView footer = (TextView) findViewById(R.id.migration_activity_bottom_bar);
        footer.setText(Activity.getString(this, R.string.migration_activity_footer, getAppName()));

        // The font is loaded from the assets on each create; createFromAsset throws a
        // RuntimeException if the file is not found.
        final Typeface customTypeFace = Typeface.createFromAsset(Activity.getAssets(this), "fonts/Roboto-Medium.ttf");

        title.setTypeface(customTypeFace);
        download.setTypeface(customTypeFace);

        if (mTimeLeft > 0) {
            if (forceLaunch) {
                // String.format here uses the default locale to render the number.
                gracePeriodText.setText(Activity.getString(this, R.string.migration_activity_grace_period_text_hours, String.format("%d", mTimeLeft)));
            } else {
                gracePeriodText.setText(Activity.getString(this, R.string.migration_activity_grace_period_text_minutes, String.format("%d", mTimeLeft)));
            }
            close.setVisibility(View.VISIBLE);

            // Extend the touchable area for close button
            extendCloseButtonTouchArea(close);
        } else {
            gracePeriodText.setText(Activity.getString(this, R.string.migration_activity_grace_period_end_text));
            // GONE removes the close button from the layout entirely, so after the grace period
            // only the download path is left.
            close.setVisibility(View.GONE);
        }

        download.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("boxing")
            @Override
            public void onClick(final View v) {

                // Offline, the user gets a single OK button with a null listener, which only
                // closes the dialog.
                if (!Utilities.isNetworkAvailable(MigrationBaseActivity.this)) {
                    showAlertDialog(R.string.migration_connection_error_title, Activity.getString(
                            MigrationBaseActivity.this, R.string.migration_connection_error_message), DialogInterface.BUTTON_NEUTRAL, Activity.getString(MigrationBaseActivity.this, android.R.string.ok), null);
                } else if (isExportSettingSupported()) {
                    // A subclass that needs a prerequisite check replaces the confirmation dialog,
                    // and doPrerequisiteCheck decides how to go on.
                    if (needPrerequisiteCheck()) {
                        doPrerequisiteCheck();
                    } else {
                        // Confirming starts the export; the migration itself waits for the export
                        // result to reach onMAMActivityResult.
                        showAlertDialog(R.string.migration_export_settings_title, Activity.getString(MigrationBaseActivity.this, R.string.migration_export_settings_message, getAppName()), DialogInterface.BUTTON_POSITIVE, Activity.getString(MigrationBaseActivity.this, R.string.migration_start_export), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startExportSetting();
                            }
                        });
                    }
                } else {
                    // Without export support the migration starts right away, with no dialog.
                    startMigration();
                }
            }
        });
    }

    /**
     * Builds a dialog with one button of the given kind. Touching outside does not close it, but
     * by default the back key still cancels it.
     */
    protected void showAlertDialog(int title, String message, int which, String btn, android.content.DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(which, btn, listener);
        alertDialog.show();
    }

    /**
     * The click listener is attached inside the posted runnable too, so the close button does
     * nothing until that runnable has run.
     */
    private void extendCloseButtonTouchArea(final View close) {

        // Posting to the parent view defers the work until after layout, when getHitRect returns
        // the real bounds instead of an empty rectangle.
        findViewById(R.id.migration_parent_layout).post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();
                close.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        finish();
                    }
                });

                // Widen the touchable area
                close.getHitRect(rect);
                // getDimension returns a float, and the compound assignment truncates back to int;
                // for example, right 100 plus 12.5 px becomes 112.
                rect.right += Activity.getResources(MigrationBaseActivity.this).getDimension(R.dimen.migration_guide_close_right);
                rect.bottom += Activity.getResources(MigrationBaseActivity.this).getDimension(R.dimen.migration_guide_close_bottom);
                rect.left -= Activity.getResources(MigrationBaseActivity.this).getDimension(R.dimen.migration_guide_close_left);
                rect.top -= Activity.getResources(MigrationBaseActivity.this).getDimension(R.dimen.migration_guide_close_top);

                final TouchDelegate touchDelegate = new TouchDelegate(rect, close);
                // The delegate is set only when the parent is a View; a View holds one touch
                // delegate, so this replaces any earlier one on that parent.
                if (View.class.isInstance(close.getParent())) {
                    ((View) close.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

}
