/*
 * Exercises MediaActivity's address bar. go builds the activity, types an address and presses Go,
 * and each test then checks what followed. For a web address, a loopback HttpServer on a free port
 * answers with an HTML type; the test polls for the viewer intent because it arrives after the
 * click returns. ZipViewerTest reuses go to open an archive the same way.
 */
package com.pelvaro.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.pelvaro.media.html.HtmlFilePreview;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The media app's start: Go with an address asks its server for the type and opens the viewer
 * that fits; Go on a missing file shows the page error; Go with an empty field shows the error
 * on the field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MediaApplication.class)
public class MediaActivityTest {

    /**
     * Package-private and static so other media tests can start from the same user steps.
     */
    static MediaActivity go(String address) {
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().get();
        activity.<EditText>findViewById(R.id.urlbar).setText(address);
        activity.findViewById(R.id.go).performClick();
        return activity;
    }

    @Test
    public void goOpensTheViewerForTheServersType() throws Exception {
        // Port 0 lets the system pick a free port, which the address below reads back.
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/report", exchange -> {
            byte[] body = "<html><body>report</body></html>".getBytes(StandardCharsets.UTF_8);
            // The header carries a charset parameter, yet the viewer intent's type must be the
            // bare text/html.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        try {
            String address = "http://127.0.0.1:" + origin.getAddress().getPort() + "/report";
            ShadowActivity shadow = shadowOf(go(address));
            MediaTestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
            Intent viewer = shadow.getNextStartedActivity();
            assertEquals(address, viewer.getDataString());
            assertEquals("text/html", viewer.getType());
            ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(viewer, 0);
            // Resolving the intent through the package manager shows which activity the manifest
            // picks for that type.
            assertEquals(HtmlFilePreview.class.getName(), resolved.activityInfo.name);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            origin.stop(0);
        }
    }

    @Test
    public void goOnAMissingFileShowsThePageError() throws Exception {
        // The file is never written, so the address points at nothing.
        File missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.zip");
        MediaActivity activity = go("file://" + missing.getAbsolutePath());
        MediaTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.wv_page_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void goWithAnEmptyAddressShowsTheError() {
        // There is no waitFor here because the click reports the empty field before it returns,
        // and nothing is started.
        MediaActivity activity = go("");
        assertEquals(activity.getString(R.string.wv_url_empty),
                activity.<EditText>findViewById(R.id.urlbar).getError().toString());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }
}
