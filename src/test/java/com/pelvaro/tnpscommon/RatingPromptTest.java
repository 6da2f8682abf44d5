package com.pelvaro.tnpscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.secureappscommon.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rating prompt's rules, and rating or sending feedback from the dialog. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private static final String USER = "user1";
    private final List<String> events = new ArrayList<>();
    private final RatingTriggerManager manager = RatingTriggerManager.getInstance();

    private final RatingTriggerManager.RatingEventListener listener = new RatingTriggerManager.RatingEventListener() {
        @Override public void showRatingDialog() { events.add("show"); }
        @Override public void onFeedbackGiven() { events.add("feedback"); }
        @Override public void onFeedbackGiven(String feedback) { events.add("feedback:" + feedback); }
        @Override public void onAppRated() { events.add("rated"); }
        @Override public void onDialogDismissed() { events.add("dismissed"); }
        @Override public void onTapGreatSmiley() { events.add("great"); }
        @Override public void onTapBadSmiley() { events.add("bad"); }
        @Override public void reportIssue() { events.add("issue"); }
    };

    @Before
    public void setUp() throws Exception {
        // The manager is process-wide and keeps the preferences of the first context it saw.
        Field preferences = RatingTriggerManager.class.getDeclaredField("mPreferences");
        preferences.setAccessible(true);
        preferences.set(manager, null);
        manager.resetValuesForTest();
        manager.setListener(listener);
    }

    @After
    public void tearDown() {
        manager.setListener(null);
        HookConfig.hooksDisabled = false;
    }

    private void installed(long millisAgo) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.firstInstallTime = System.currentTimeMillis() - millisAgo;
        info.lastUpdateTime = info.firstInstallTime;
        manager.updateVersionInfo(context, info.lastUpdateTime, USER);
    }

    /** What TNPSHelper.postEvent does for one app launch (weight 150 / 3). */
    private void appLaunch() {
        manager.updateTotalWeight(manager.TRIGGER_THRESHOLD / 3f);
        manager.onEventGenerated(true);
    }

    @Test
    public void promptShowsOnceWeightReachedAfterTheFirstWeek() {
        installed(TimeUnit.DAYS.toMillis(8));
        appLaunch();
        appLaunch();
        assertTrue(events.isEmpty());
        appLaunch();
        assertEquals(List.of("show"), events);
    }

    @Test
    public void rulesKeepThePromptBack() {
        // Fresh install, 3 days old: the weight alone does not show it.
        installed(TimeUnit.DAYS.toMillis(3));
        for (int i = 0; i < 3; i++) appLaunch();
        assertTrue(events.isEmpty());

        // 20 days after install it shows even without weight...
        manager.resetValuesForTest();
        installed(TimeUnit.DAYS.toMillis(20));
        manager.onEventGenerated(true);
        assertEquals(List.of("show"), events);

        // ...but not within a day of a crash.
        events.clear();
        Context context = RuntimeEnvironment.getApplication();
        manager.updateLastCrashTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12), context, USER);
        installed(TimeUnit.DAYS.toMillis(20));
        manager.onEventGenerated(true);
        assertTrue(events.isEmpty());

        // A response blocks it for 100 days, and the response survives a restart.
        manager.updateLastCrashTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2), context, USER);
        installed(TimeUnit.DAYS.toMillis(20));
        manager.onResponded(RatingTriggerManager.ResponseType.RATED);
        manager.removeTriggerObserver();
        manager.setListener(listener);
        events.clear();
        installed(TimeUnit.DAYS.toMillis(20));
        for (int i = 0; i < 3; i++) appLaunch();
        manager.onEventGenerated(true);
        assertTrue(events.isEmpty());

        // Events from before the app launch never show it.
        manager.resetValuesForTest();
        installed(TimeUnit.DAYS.toMillis(20));
        manager.onEventGenerated(false);
        assertTrue(events.isEmpty());
    }

    @Test
    public void eachUserKeepsItsOwnTriggerData() {
        installed(TimeUnit.DAYS.toMillis(20));
        Context context = RuntimeEnvironment.getApplication();
        long crashTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12);
        manager.updateLastCrashTime(crashTime, context, "user2");
        assertEquals(crashTime, context.getSharedPreferences("user2" + RatingTriggerManager.PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getLong(RatingTriggerManager.LAST_CRASH_TIME, 0));
    }

    private Dialog showDialog(Activity activity, String supportEmail) {
        RatingDialogFragment fragment = RatingDialogFragment.newInstance("Feedback", "Secure Web", RatingDialogFragment.DIALOG_STYLE_SHEET, false, supportEmail);
        fragment.show(activity.getFragmentManager(), "rating");
        ShadowLooper.idleMainLooper();
        assertNotNull(fragment.getDialog());
        return fragment.getDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void greatSmileyThenRateOpensTheStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = showDialog(activity, null);
        assertEquals(activity.getString(R.string.info_text, "Secure Web"), ((TextView) dialog.findViewById(R.id.infoText)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.actionButtonsView).getVisibility());

        click(dialog, R.id.greatView);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.actionButtonsView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.experienceView).getVisibility());
        assertEquals(activity.getString(R.string.positive_text), ((TextView) dialog.findViewById(R.id.infoText)).getText().toString());

        click(dialog, R.id.btn_rate_it);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());
        assertEquals(List.of("great", "rated"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void badSmileyThenFeedbackSendsTheTypedText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent send = new Intent("com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Send";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, mail);
        // Open-in containment decides which mail apps may take it; here any may.
        HookConfig.hooksDisabled = true;
        Dialog dialog = showDialog(activity, null);

        click(dialog, R.id.badView);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.viewFeedback).getVisibility());
        View submit = dialog.findViewById(R.id.btn_feedback_submit);
        assertFalse(submit.isEnabled());

        // Typing goes back into the view model through the two-way binding.
        ((EditText) dialog.findViewById(R.id.editTextFeedback)).setText("Pages load slowly");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(submit.isEnabled());

        click(dialog, R.id.btn_feedback_submit);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(send.getAction(), started.getAction());
        assertEquals("Pages load slowly", started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Feedback", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of("bad", "feedback"), events);
        // The thank-you view shows, then the dialog closes.
        assertEquals(View.GONE, dialog.findViewById(R.id.experienceView).getVisibility());
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackWithoutAMailAppGoesToTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = showDialog(activity, null);
        click(dialog, R.id.badView);
        ((EditText) dialog.findViewById(R.id.editTextFeedback)).setText("No mail app");
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog, R.id.btn_feedback_submit);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("bad", "feedback:No mail app"), events);
        assertFalse(dialog.isShowing());
    }
}
