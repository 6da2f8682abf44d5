package com.pelvaro.tnps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.pelvaro.secureappscommon.R;
import com.pelvaro.start.BrowserHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The browser's launches and pages weigh through TNPSHelper until the rating prompt shows; rating opens the store. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptInBrowserTest {

    @Test
    public void promptShowsInTheBrowserOnceTheEventsWeighEnoughAndRateOpensTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
        info.lastUpdateTime = info.firstInstallTime;
        TNPSHelper.updateVersionInfo(context);

        // The launch weighs 50 of the 150 needed.
        Activity browser = BrowserHost.start(null).get();
        assertNull(browser.getFragmentManager().findFragmentByTag("rating_dialog"));
        for (int i = 0; i < 3; i++) {
            TNPSHelper.postEvent(TNPSHelper.TNPSEvents.APP_URL, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(browser.getFragmentManager().findFragmentByTag("rating_dialog"));

        TNPSHelper.postEvent(TNPSHelper.TNPSEvents.APP_URL, true);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) browser.getFragmentManager().findFragmentByTag("rating_dialog")).getDialog();
        dialog.findViewById(R.id.greatView).performClick();
        dialog.findViewById(R.id.btn_rate_it).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(browser).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
    }
}
