package com.pelvaro.browser.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.sdk.SdkTestState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Events, custom dimensions and crash keys reach the stand-ins only when the rules allow. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsGatingTest {
    private MobileBrowserApplication app;

    @Before
    public void setUp() {
        app = (MobileBrowserApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SdkTestState.untrustManagementApp();
        SdkTestState.reset();
    }

    /** The app becomes managed with these policies and client properties, as its start reads them. */
    private void manage(String policies, String clientProperties) throws Exception {
        SdkTestState.reset();
        SdkTestState.trustManagementApp();
        SdkTestState.writeManagementSettings(app, "{\"appResourceId\":\"42\",\"userName\":\"alice\",\"accountType\":\"MDX\","
                + "\"policies\":" + policies + ",\"clientProperties\":" + clientProperties + "}");
        app.handlePolicyChanges();
    }

    private static List<Map<String, String>> hits(Application app) {
        return AnalyticsHelper.getTracker(app, AnalyticsHelper.TrackerName.APP_TRACKER).getSentHits();
    }

    @Test
    public void managedAppSendsDimensionsEventsAndCrashKeys() throws Exception {
        manage("{\"WorxWebEnableCrashTelemetry\":\"true\",\"WorxWebBlockPopups\":\"true\"}", "{\"SUPPORT_EMAIL\":\"admin@corp.example\"}");
        app.sendCustomDimensions();
        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_SETTINGS, AnalyticsHelper.EVENT_CLEAR_CACHE, null, -1, app);

        List<Map<String, String>> hits = hits(app);
        Map<String, String> dimensions = hits.get(hits.size() - 2);
        assertEquals("corp.example", dimensions.get("&cd1"));
        assertEquals("TRUE", dimensions.get("&cd7"));
        assertEquals("AnalyticsDetailComplete", dimensions.get("&cd10"));
        Map<String, String> event = hits.get(hits.size() - 1);
        assertEquals("SettingScreenEvents", event.get("&ec"));
        assertEquals("ClearCache", event.get("&ea"));
        assertEquals("1", event.get("&ev"));
        assertEquals("GA_TRACKING_ID_PRODUCTION_PLACEHOLDER", event.get("&tid"));
        assertEquals("corp.example", FirebaseCrashlytics.getInstance().getCustomKeys().get("Customer ID"));
        assertEquals("true", FirebaseCrashlytics.getInstance().getCustomKeys().get("SecureHub Enrolled"));
    }

    @Test
    public void eventsReachAnalyticsOnlyForManagedEnabledNonGovernmentCustomers() throws Exception {
        int sent = hits(app).size();
        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_SETTINGS, AnalyticsHelper.EVENT_CLEAR_CACHE, null, -1, app);
        assertEquals("unmanaged", sent, hits(app).size());

        manage("{\"AnalyticsDetail\":\"AnalyticsDetail_Disabled_\"}", "{}");
        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_SETTINGS, AnalyticsHelper.EVENT_CLEAR_CACHE, null, -1, app);
        AnalyticsHelper.updateCustomDimension(app, AnalyticsHelper.CD_IS_HOME_PAGE_SET, AnalyticsHelper.HOME_PAGE_SET_BY_USER);
        assertEquals("analytics disabled by policy", sent, hits(app).size());

        manage("{}", "{\"CustomerUsGovt\":\"true\"}");
        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_SETTINGS, AnalyticsHelper.EVENT_CLEAR_CACHE, null, -1, app);
        assertEquals("US government customer", sent, hits(app).size());

        manage("{}", "{}");
        sent = hits(app).size();
        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_SETTINGS, AnalyticsHelper.EVENT_CLEAR_CACHE, null, -1, app);
        assertEquals("managed and enabled", sent + 1, hits(app).size());
        AnalyticsHelper.sendEvent(AnalyticsHelper.CATEGORY_WEBVIEW, AnalyticsHelper.EVENT_REFRESH, null, -1, app);
        assertEquals("verbose event while its flag is off", sent + 1, hits(app).size());
    }
}
