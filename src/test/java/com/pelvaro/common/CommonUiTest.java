package com.pelvaro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.common.migration.MigrationBaseActivity;
import com.pelvaro.common.migration.MigrationBaseActivityTestImpl;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.media.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Sheets and progress dialogs, the migration guide, logging through com.pelvaro.Log. */
@RunWith(RobolectricTestRunner.class)
public class CommonUiTest {

    @Test
    public void bottomSheetListsTheMenuAndReportsThePick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        BottomSheet sheet = new BottomSheet(activity, "Address", com.pelvaro.browser.R.menu.url_bar_text_menu, new ActionSheet.IActionSheetCallback() {
            @Override public void onDismiss() { calls.add("dismiss"); }
            @Override public void onActionSheetOptionClick(MenuItem m) { calls.add("click:" + m.getTitle()); }
            @Override public void onPrepareActionSheetView(Menu menu) { menu.findItem(com.pelvaro.browser.R.id.menuItemCopy).setEnabled(false); }
        });
        sheet.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Address", ((TextView) dialog.findViewById(R.id.header)).getText().toString());

        ListView list = dialog.findViewById(R.id.actioSheetListView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        View copy = adapter.getView(0, null, list);
        View paste = adapter.getView(1, null, list);
        View cancel = adapter.getView(2, null, list);
        assertEquals(activity.getString(android.R.string.cancel), ((TextView) cancel.findViewById(R.id.actionSheet_listViewItem_Text)).getText().toString());
        // The item the callback disabled can't be picked.
        assertFalse(copy.isClickable());

        paste.performClick();
        assertEquals(List.of("click:" + activity.getString(android.R.string.paste), "dismiss"), calls);
        assertFalse(dialog.isShowing());

        // Cancel only dismisses.
        calls.clear();
        sheet.show();
        ListView secondList = ShadowDialog.getLatestDialog().findViewById(R.id.actioSheetListView);
        secondList.getAdapter().getView(2, null, secondList).performClick();
        assertEquals(List.of("dismiss"), calls);
    }

    @Test
    public void progressDialogShowsItsTitleUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressFragment first = ProgressFragment.showProgress(activity, "Loading");
        shadowOf(Looper.getMainLooper()).idle();
        ProgressFragment second = ProgressFragment.showProgress(activity, "Extracting");
        shadowOf(Looper.getMainLooper()).idle();
        // A new one replaces the one shown.
        assertNull(first.getDialog());
        assertEquals("Extracting", ((TextView) second.getView().findViewById(R.id.title)).getText().toString());
        assertTrue(second.getDialog().isShowing());

        ProgressFragment.stopProgress(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("ProgressFragment"));
    }

    @Test
    public void progressStoppedRightAfterShowingGoesAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressFragment.showProgress(activity, "Loading");
        ProgressFragment.stopProgress(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("ProgressFragment"));
    }

    @Test
    public void migrationGuideCountsDownAndSendsToTheStore() {
        Intent intent = new Intent().putExtra(MigrationBaseActivity.EXTRA_GRACE_PERIOD, 72)
                .putExtra(MigrationBaseActivity.EXTRA_MIGRATION_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24) - TimeUnit.MINUTES.toMillis(5));
        Activity activity = Robolectric.buildActivity(MigrationBaseActivityTestImpl.class, intent).setup().get();
        TextView grace = activity.findViewById(R.id.migration_activity_grace_period_text);
        assertEquals(activity.getString(R.string.migration_activity_grace_period_text_hours, "47"), grace.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.migration_activity_close_button).getVisibility());

        activity.findViewById(R.id.migration_activity_download_button).performClick();
        // The store page, then the uninstall of this copy (the shadow hands back the latest first).
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + activity.getPackageName(), uninstall.getDataString());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=null", store.getDataString());
    }

    @Test
    public void migrationGuideAfterTheGracePeriodCanOnlyMigrate() {
        Intent intent = new Intent().putExtra(MigrationBaseActivity.EXTRA_GRACE_PERIOD, 72)
                .putExtra(MigrationBaseActivity.EXTRA_MIGRATION_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(80));
        MigrationBaseActivityTestImpl activity = Robolectric.buildActivity(MigrationBaseActivityTestImpl.class, intent).setup().get();
        assertEquals(activity.getString(R.string.migration_activity_grace_period_end_text),
                ((TextView) activity.findViewById(R.id.migration_activity_grace_period_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.migration_activity_close_button).getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logForwardsToTheSdkLog() throws Exception {
        File directory = Files.createTempDirectory("log").toFile();
        com.pelvaro.sdk.logging.api.Log.setLogDirectory(directory);
        com.pelvaro.sdk.logging.api.Log.setTargets(com.pelvaro.sdk.logging.api.Log.TARGET_LOGCAT | com.pelvaro.sdk.logging.api.Log.TARGET_FILE);
        try {
            com.pelvaro.Log.w("CommonUiTest", "careful");
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommonUiTest")) {
                logged |= item.type == android.util.Log.WARN && "careful".equals(item.msg);
            }
            assertTrue(logged);
            String file = new String(Files.readAllBytes(new File(directory, com.pelvaro.sdk.logging.api.Log.LOG_FILE_NAME).toPath()));
            assertTrue(file.contains("CommonUiTest: careful"));
        } finally {
            com.pelvaro.sdk.logging.api.Log.setTargets(com.pelvaro.sdk.logging.api.Log.TARGET_LOGCAT);
            com.pelvaro.sdk.logging.api.Log.setLogDirectory(null);
        }
    }
}
