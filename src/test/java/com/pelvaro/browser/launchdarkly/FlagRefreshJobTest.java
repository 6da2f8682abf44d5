package com.pelvaro.browser.launchdarkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvaro.browser.PreferencesActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.database.Feature;
import com.pelvaro.sdk.SdkTestState;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.start.BrowserHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;

import standin.launchdarkly.FlagServer;

/** The job the app schedules refreshes the flags from the flag service and stores them; settings list those turned off. */
@RunWith(RobolectricTestRunner.class)
public class FlagRefreshJobTest {
    private final FlagServer server = new FlagServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.start();
        System.setProperty(FlagServer.SERVICE_URL_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(FlagServer.SERVICE_URL_PROPERTY);
        server.stop();
        // The flag cache is process-wide; the next test's app starts without one.
        set("sInstance", null);
        set("sIsLDInitialised", false);
        set("sFeatureMap", new HashMap<String, Feature>());
        SdkTestState.untrustManagementApp();
        SdkTestState.reset();
    }

    private static void set(String name, Object value) throws Exception {
        Field field = LaunchDarkly.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A flag row as an earlier refresh stored it. */
    private void store(String name, Object value, boolean uiFeature, boolean wasEnabled) {
        Feature feature = new Feature();
        feature.setFeatureName(name);
        feature.setFeatureValue(value);
        feature.setFlagUiFeature(uiFeature);
        feature.setWasEnabled(wasEnabled);
        context.getContentResolver().insert(Feature.CONTENT_URI, feature.toContentValues());
    }

    private LDJobService runJob() throws Exception {
        LDJobService service = Robolectric.buildService(LDJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        ShadowJobService job = Shadows.shadowOf(service);
        for (int i = 0; i < 100 && !job.getIsJobFinished(); i++) {
            settle(50);
        }
        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());
        return service;
    }

    private static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void scheduledJobRefreshesTheStoredFlagThatTheBrowserReads() throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(LDJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());
        String key = LaunchDarklyFeatures.Features.NGS_HOST_UNREACHABLE.getKey();
        store(key, true, false, false);
        server.setFlag(key, false);

        runJob();

        assertFalse(FeatureFlags.isNgsHostUnreachableEnabled());
        Feature stored = Feature.getFeatures(context).get(key);
        assertEquals(Boolean.FALSE, stored.getFeatureValue());
        assertEquals(Feature.FLAG_WAS_ENABLED, stored.getFlags());
        JSONObject event = server.getPostedEvents().get(0);
        assertEquals(key, event.getString("key"));
        assertFalse(event.getBoolean("featureKeyValue"));
        assertTrue(FirebaseCrashlytics.getInstance().getLogs().contains("LDJobService : onStartJob called on LDJobService"));
    }

    @Test
    public void usGovernmentCustomersNeverAskTheFlagServiceAndReadFixedValues() throws Exception {
        SdkTestState.reset();
        SdkTestState.trustManagementApp();
        SdkTestState.writeManagementSettings(context, "{\"appResourceId\":\"42\",\"accountType\":\"MDX\",\"policies\":{},"
                + "\"clientProperties\":{\"CustomerUsGovt\":\"true\"}}");
        MamSdk.getInstance(context, null);
        server.setFlag(LaunchDarklyFeatures.Features.WEBVIEW_PROXY_AUTH.getKey(), false);

        runJob();

        assertTrue(server.getEvaluatedUsers().isEmpty());
        assertTrue(FeatureFlags.isWebViewProxyAuthEnabled());
        assertFalse(FeatureFlags.isGAImporantAndFrequentEventsEnabled());
    }

    @Test
    public void eachUserIsDescribedWithItsOwnName() throws Exception {
        JSONObject domainUser = new JSONObject(new com.pelvaro.launchdarkly.LDUser(context, user("CORP\\jdoe")).toString());
        assertEquals("CORP\\jdoe", domainUser.getString("name"));
        assertFalse(new JSONObject(new com.pelvaro.launchdarkly.LDUser(context, user("")).toString()).has("name"));
    }

    private static com.pelvaro.launchdarkly.LDUser.Callback user(String userId) {
        return new com.pelvaro.launchdarkly.LDUser.Callback() {
            @Override public String getUniqueKey() { return "device-1"; }
            @Override public String getUserId() { return userId; }
            @Override public void addCustomProperties(Context context, android.os.Bundle props) { }
        };
    }

    @Test
    public void disabledFeaturesScreenListsTheUiFeaturesTurnedOff() throws Exception {
        server.stop();
        store(LaunchDarklyFeatures.Features.UNKNOWN.getKey(), false, true, true);
        store(LaunchDarklyFeatures.Features.NGS_HOST_UNREACHABLE.getKey(), false, false, true);

        PreferencesActivity.actionDisabledFeatureSettings(context);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(PreferencesActivity.class, started).setup().get();
        settle(2000);

        ListView list = activity.findViewById(R.id.disabledFeatureListView);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(BrowserHost.visibleTexts(list).contains("Unknown feature"));
    }
}
