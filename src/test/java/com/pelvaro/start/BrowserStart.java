package com.pelvaro.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command of the browser (README), not a test: surefire leaves it out of the normal run.
 * mvn -B -q test -Dtest=BrowserStart [-Durl=https://...] [-Dscreenshot=target/browser.png]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserStart {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        Activity activity = BrowserHost.start(url).get();
        System.out.println("Started " + activity.getClass().getName() + (url == null || url.isEmpty() ? "" : " for " + url));
        System.out.println("Screen shows:");
        for (String text : BrowserHost.visibleTexts(BrowserHost.root(activity))) {
            System.out.println("  " + text);
        }
        System.out.println("Web view asked to load: " + BrowserHost.loadedUrl(activity));
        File screenshot = BrowserHost.screenshot(activity, new File(System.getProperty("screenshot", "target/browser-start.png")));
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}
