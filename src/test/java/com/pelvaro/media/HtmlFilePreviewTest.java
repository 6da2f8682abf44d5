package com.pelvaro.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pelvaro.media.html.HtmlFilePreview;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An HTML file handed to HtmlFilePreview is loaded in its web view; for a plain text file in a
 * non-English locale, text that isn't UTF-8 is read in the locale's legacy charset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MediaApplication.class)
public class HtmlFilePreviewTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private WebView show(File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        HtmlFilePreview activity = Robolectric.buildActivity(HtmlFilePreview.class, intent).setup().get();
        return activity.findViewById(R.id.htmlViewer);
    }

    @Test
    public void showsAnHtmlFile() throws Exception {
        File file = MediaTestSupport.makeFile("page.html",
                "<html><body><h1>Quarterly report</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        WebView webView = show(file, "text/html");
        assertEquals(Uri.fromFile(file).toString(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void readsNonUtf8TextInTheLocaleCharset() throws Exception {
        Locale.setDefault(Locale.JAPAN);
        File sjis = MediaTestSupport.makeFile("sjis.txt", "日本語のテキスト".getBytes("Shift_JIS"));
        assertEquals("Shift_JIS", show(sjis, "text/plain").getSettings().getDefaultTextEncodingName());
        File utf8 = MediaTestSupport.makeFile("utf8.txt", "日本語のテキスト".getBytes(StandardCharsets.UTF_8));
        assertEquals("UTF-8", show(utf8, "text/plain").getSettings().getDefaultTextEncodingName());
    }
}
