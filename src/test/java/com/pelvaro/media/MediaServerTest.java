package com.pelvaro.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.media.server.Helper;
import com.pelvaro.media.server.Utils;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The local server that MediaApplication starts (WorxViewInitializer) answers a rewritten URL
 * from the file that its ticket maps, whole or by byte range, and nothing for an unknown ticket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MediaApplication.class)
public class MediaServerTest {

    @Test
    public void answersARewrittenUrlFromItsFile() throws Exception {
        byte[] content = "0123456789 media served from a file".getBytes(StandardCharsets.US_ASCII);
        File file = MediaTestSupport.makeFile("served.txt", content);
        Uri rewritten = Utils.getRewrittenUri(Uri.fromFile(file), "text/plain",
                RuntimeEnvironment.getApplication(), false);
        assertEquals("http", rewritten.getScheme());
        assertEquals("127.0.0.1", rewritten.getHost());
        assertEquals(Helper.getPort(), rewritten.getPort());

        HttpURLConnection whole = MediaTestSupport.open(rewritten.toString(), null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("text/plain", whole.getContentType());
        assertArrayEquals(content, MediaTestSupport.read(whole.getInputStream()));

        HttpURLConnection part = MediaTestSupport.open(rewritten.toString(), "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/" + content.length, part.getHeaderField("Content-Range"));
        assertEquals("2345", new String(MediaTestSupport.read(part.getInputStream()), StandardCharsets.US_ASCII));

        assertEquals(416, MediaTestSupport.open(rewritten.toString(), "bytes=999-").getResponseCode());
    }

    @Test
    public void refusesAnUnknownTicket() throws Exception {
        Uri rewritten = Utils.getRewrittenUri(Uri.fromFile(MediaTestSupport.makeFile("other.txt", new byte[] {1})), "text/plain",
                RuntimeEnvironment.getApplication(), false);
        String forged = rewritten.toString().replaceAll("ticket=.*", "ticket=0000");
        assertEquals(404, MediaTestSupport.open(forged, null).getResponseCode());
        assertEquals(404, MediaTestSupport.open("http://127.0.0.1:" + Helper.getPort() + "/no-ticket", null).getResponseCode());
        assertTrue(Helper.getPort() > 0);
    }

    @Test
    public void leavesAPathWithoutSchemeAsItIs() throws Exception {
        Uri path = Uri.parse(MediaTestSupport.makeFile("plain.txt", new byte[] {1}).getAbsolutePath());
        assertEquals(path, Utils.getRewrittenUri(path, "text/plain", RuntimeEnvironment.getApplication(), false));
    }
}
