package com.pelvaro.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoSuggestAdapterTest {

    @Test
    public void suggestsRecentSitesContainingTheTypedText() {
        AutoSuggestAdapter adapter = new AutoSuggestAdapter(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, android.R.id.text1, null, 2, 3);
        adapter.addSite("http://news.example.com/");
        adapter.addSite("https://mail.example.com/");
        adapter.addSite("http://other.org/");
        adapter.addSite("https://wiki.example.com/");
        adapter.addSite("http://news.example.com/");

        adapter.getFilter().filter("HTTP://Example");
        shadowOf(Looper.getMainLooper()).idle();
        // Most recent first, up to the two lines shown; the third match waits for more lines.
        assertEquals(2, adapter.getCount());
        assertEquals("http://news.example.com/", adapter.getItem(0));
        assertEquals("https://wiki.example.com/", adapter.getItem(1));
        adapter.setMaxLine(3);
        assertEquals(3, adapter.getCount());
        assertEquals("https://mail.example.com/", adapter.getItem(2));

        adapter.getFilter().filter("nothing.here");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getCount());
    }
}
