package com.pelvaro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.media.MediaActivity;
import com.pelvaro.media.MediaApplication;
import com.pelvaro.media.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the media app under Robolectric as Android would: MediaApplication (which starts the
 * local media server), then MediaActivity with the address as the intent's data. MediaActivity
 * reads its address from its field, so the address is typed there and Go pressed, as a user
 * would; the viewer it opens is started the same way. Prints the visible texts, the address the
 * web view was asked to load, and saves a screenshot. Not a test: the normal run leaves it out
 * (pom.xml); run it with
 *   mvn -B -q test -Dtest=MediaStart [-Durl=ADDRESS] [-Dscreenshot=FILE]
 * No -Durl: the screen as it starts. -Durl= (empty): Go with an empty field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MediaApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaStart {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        File screenshot = new File(System.getProperty("screenshot", "target/media-start.png")).getAbsoluteFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class);
        if (url != null && !url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        Activity shown = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        System.out.println("Application: " + shown.getApplication().getClass().getName());
        if (url != null) {
            ((EditText) shown.findViewById(R.id.urlbar)).setText(url);
            shown.findViewById(R.id.go).performClick();
            // DetectMimeType asks the server on a background thread, then starts the viewer.
            Intent viewer = null;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !url.isEmpty()
                    && viewer == null && ShadowToast.getLatestToast() == null; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                viewer = shadowOf(shown).getNextStartedActivity();
            }
            if (viewer != null) {
                System.out.println("Started: " + viewer);
                ResolveInfo resolved = shown.getPackageManager().resolveActivity(viewer, 0);
                if (resolved != null) {
                    Class<? extends Activity> viewerClass =
                            Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
                    shown = Robolectric.buildActivity(viewerClass, viewer).setup().get();
                }
            }
        }
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("Activity: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        screenshot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            String loaded = shadowOf(webView).getLastLoadedUrl();
            if (loaded != null) {
                System.out.println("Web view loads: " + loaded);
            } else if (shadowOf(webView).getLastLoadData() != null) {
                // ImagePreview's page: the image's address is what the web view fetches.
                Matcher image = Pattern.compile("<img src='([^']*)'").matcher(shadowOf(webView).getLastLoadData().data);
                System.out.println("Web view loads a page" + (image.find()
                        ? " with the image " + image.group(1).replace("&amp;", "&") : ""));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view.getClass().getSimpleName();
            if (text.getText().length() > 0) {
                System.out.println(kind + ": " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println(kind + " (hint): " + text.getHint());
            }
            if (text.getError() != null) {
                System.out.println(kind + " error: " + text.getError());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
