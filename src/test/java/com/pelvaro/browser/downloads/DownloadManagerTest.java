/*
 * Runs DownloadManager against DownloadProvider and a local HttpServer on a free loopback port,
 * checking that a download sends both the request's own headers and the host credentials stored by
 * insertPasswords. The server's /files/ handler records the Authorization and Cookie headers of
 * each request. It answers 200 with a fixed body only for one exact Authorization value, and
 * otherwise 401 with no body. downloadAndWait enqueues a request and polls the provider's row
 * until its status leaves pending and running. The second test clears the stored credentials
 * before downloading and expects the refusal.
 */
package com.pelvaro.browser.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.util.Credentials;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private HttpServer mServer;
    /**
     * The recorded headers are AtomicReferences because the handler runs on the server's threads
     * while the test reads them.
     */
    private final AtomicReference<String> mAuthorization = new AtomicReference<String>();
    private final AtomicReference<String> mCookie = new AtomicReference<String>();
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        // Registers the download provider under its authority, so that the manager's inserts and
        // the polling queries reach it.
        Robolectric.setupContentProvider(DownloadProvider.class, Downloads.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Port 0 lets the system pick a free port, which url() reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/files/", exchange -> {
            mAuthorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            mCookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            boolean allowed = "Basic dXNlcjpzZWNyZXQ=".equals(mAuthorization.get());
            byte[] body = "report body".getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that the response has no body, which is what the 401
            // case sends.
            exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
            if (allowed) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Stopping with a delay of 0 closes the server at once, before the next test starts its
        // own.
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private int downloadAndWait(DownloadManager manager, String url, File file) throws Exception {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Every download carries this Cookie header; the first test checks that the server
        // received session=42.
        request.addRequestHeader("Cookie", "session=42");
        request.setMimeType("text/plain");
        request.setDestinationUri(Uri.fromFile(file));
        request.setNotificationVisibility(1);
        long id = manager.enqueue(request);
        // Polls up to 200 times at 25 ms, about five seconds in all. It returns the first status
        // that is neither pending nor running, whether that is success or an HTTP error code such
        // as 401.
        for (int i = 0; i < 200; i++) {
            try (Cursor cursor = mResolver.query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null,
                    Downloads.Impl._ID + " = ?", new String[] {Long.toString(id)}, null)) {
                cursor.moveToFirst();
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_STATUS));
                if (status != Downloads.Impl.STATUS_PENDING && status != Downloads.Impl.STATUS_RUNNING) {
                    return status;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("download did not finish");
    }

    @Test
    public void downloadUsesTheHostCredentialsAndHeaders() throws Exception {
        DownloadManager manager = new DownloadManager(mResolver, RuntimeEnvironment.getApplication().getPackageName());
        HashMap<String, Credentials> credentials = new HashMap<String, Credentials>();
        credentials.put("realm", new Credentials("user", "secret"));
        // Stores the credentials for the download URL, so the following download is expected to
        // send them in its Authorization header.
        manager.insertPasswords(credentials, url("/files/report.txt"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.txt");

        assertEquals(Downloads.Impl.STATUS_SUCCESS, downloadAndWait(manager, url("/files/report.txt"), file));
        assertEquals("report body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("session=42", mCookie.get());
    }

    @Test
    public void clearedCredentialsMakeTheServerRefuse() throws Exception {
        DownloadManager manager = new DownloadManager(mResolver, RuntimeEnvironment.getApplication().getPackageName());
        HashMap<String, Credentials> credentials = new HashMap<String, Credentials>();
        credentials.put("realm", new Credentials("user", "secret"));
        manager.insertPasswords(credentials, url("/files/report.txt"));
        // Clearing the credentials after storing them means the request goes out with no
        // Authorization header, and the handler answers 401.
        DownloadManager.clearCredentials(mResolver);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "refused.txt");

        // The final status equals the HTTP code 401, and no file is left at the destination.
        assertEquals(401, downloadAndWait(manager, url("/files/report.txt"), file));
        assertEquals(null, mAuthorization.get());
        assertTrue(!file.exists());
    }
}
