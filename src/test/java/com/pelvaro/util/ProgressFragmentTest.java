package com.pelvaro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.pelvaro.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The browser's progress dialog, as settings export shows it, until it is stopped. */
@RunWith(RobolectricTestRunner.class)
public class ProgressFragmentTest {

    @Test
    public void builtDialogShowsItsMessageUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressFragment fragment = new ProgressFragment.Builder(activity, "Exporting settings").setCancellable(false).show();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Exporting settings", ((TextView) fragment.getView().findViewById(R.id.title)).getText().toString());
        assertTrue(fragment.getDialog().isShowing());
        assertFalse(fragment.isCancelable());

        ProgressFragment.stopProgress(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("ProgressFragment"));
    }
}
