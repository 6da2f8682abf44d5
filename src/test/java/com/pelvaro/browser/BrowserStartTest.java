package com.pelvaro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.pelvaro.start.BrowserHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's Application starts, then the launcher shows the browser and loads the intent's address. */
@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {

    @Test
    public void launcherShowsTheBrowserAndLoadsTheIntentsAddress() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MobileBrowserApplication);

        Activity activity = BrowserHost.start("https://example.com/start").get();

        assertTrue(activity instanceof WebViewActivity);
        View addressBar = activity.findViewById(R.id.urlEditText);
        assertNotNull(addressBar);
        assertTrue(BrowserHost.visibleTexts(BrowserHost.root(activity)).contains("[Address]"));
        assertEquals("https://example.com/start", BrowserHost.loadedUrl(activity));
    }
}
