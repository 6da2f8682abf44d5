/*
 * Helpers shared by the media tests: files written into the app's files folder, HTTP connections
 * to the local server with an optional Range header, full stream reads, and a polling wait that
 * keeps the Robolectric main looper running.
 */
package com.pelvaro.media;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Files the media tests make, HTTP reads of the local server, and waits for background tasks. */
final class MediaTestSupport {

    private MediaTestSupport() {
    }

    static File makeFile(String name, byte[] content) throws Exception {
        // An existing file of the same name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    static HttpURLConnection open(String url, String range) throws Exception {
        // Nothing is sent until the caller asks for the response, so the Range header can still be
        // set.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            // A null range means no Range header, so the whole body is requested.
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on a background thread). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls about every 10 ms for up to 20 seconds, then fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets results posted back to the main thread run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }
}
