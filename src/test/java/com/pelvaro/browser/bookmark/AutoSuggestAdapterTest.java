package com.pelvaro.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoSuggestAdapterTest {

    @Test
    public void suggestsRecentSitesContainingTheTypedText() throws Exception {
        AutoSuggestAdapter adapter = new AutoSuggestAdapter(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, android.R.id.text1, null, 2, 3);
        adapter.addSite("http://news.example.com/");
        adapter.addSite("https://mail.example.com/");
        adapter.addSite("http://other.org/");
        adapter.addSite("https://wiki.example.com/");
        adapter.addSite("http://news.example.com/");
        // The sites are stored one after another in the background; wait for the last.
        FutureTask<Void> stored = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(stored);
        stored.get(10, TimeUnit.SECONDS);

        adapter.getFilter().filter("HTTP://Example");
        shadowOf(Looper.getMainLooper()).idle();
        // Newest site first (a site opened again keeps its place), up to the two lines shown; the
        // third match waits for more lines.
        assertEquals(2, adapter.getCount());
        assertEquals("https://wiki.example.com/", adapter.getItem(0));
        assertEquals("https://mail.example.com/", adapter.getItem(1));
        adapter.setMaxLine(3);
        assertEquals(3, adapter.getCount());
        assertEquals("http://news.example.com/", adapter.getItem(2));

        adapter.getFilter().filter("nothing.here");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getCount());
    }
}
