package com.pelvaro.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import com.pelvaro.media.imageviewer.ImagePreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * An image file handed to ImagePreview is shown through the local server: the page it loads
 * points the image at the loopback URL, and that URL answers the image's bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MediaApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewTest {

    @Test
    public void showsAnImageThroughTheLocalServer() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = MediaTestSupport.makeFile("picture.png", png.toByteArray());

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "image/png")
                .putExtra("abs_path", file.getAbsolutePath());
        ImagePreview activity = Robolectric.buildActivity(ImagePreview.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.picture);
        String page = shadowOf(webView).getLastLoadData().data;
        Matcher src = Pattern.compile("<img src='([^']*)'").matcher(page);
        assertTrue(page, src.find());
        String url = src.group(1).replace("&amp;", "&");
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertTrue(page.contains("alt=\"" + Uri.fromFile(file) + "\""));

        HttpURLConnection connection = MediaTestSupport.open(url, null);
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        assertArrayEquals(png.toByteArray(), MediaTestSupport.read(connection.getInputStream()));
    }
}
