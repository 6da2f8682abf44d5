/*
 * Launches the app's launcher activity under Robolectric and reads back its screen. A launch
 * resolves the launcher activity for this package, turns it into a VIEW intent when an address is
 * given, installs a fake key store, sets the activity up, and runs the main looper until the
 * visible WebView's last loaded URL is stable or five seconds pass. Afterwards, callers read the
 * screen by walking the view tree from the window's decor view. That walk collects visible texts,
 * finds the first visible WebView and its last loaded URL through its shadow, or draws the root
 * into a PNG file.
 */
package com.pelvaro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvaro.standin.keystore.FakeAndroidKeyStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does under Robolectric (the manifest's Application is already created
 * by the runner; the launcher activity is found in the manifest and started, with an optional
 * address as the intent's data) and reads back what the screen shows.
 */
public final class BrowserHost {
    /**
     * Private constructor; the class only holds static helpers.
     */
    private BrowserHost() {
    }

    /** The launcher intent of the manifest, or a VIEW intent for the address to the same activity. */
    public static Intent launchIntent(String address) {
        Context context = RuntimeEnvironment.getApplication();
        // Restricting the query to this app's package keeps a launcher activity from another
        // package from being picked.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        if (launcher == null) {
            throw new IllegalStateException("The manifest has no launcher activity");
        }
        Intent intent = address == null || address.isEmpty()
                ? main : new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        // setClassName makes the intent explicit, so the VIEW intent reaches the launcher activity
        // even if that activity declares no VIEW filter.
        return intent.setClassName(context, launcher.activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start(String address) throws ClassNotFoundException {
        // The device's key store, which the token library keys its store with; Robolectric has none.
        FakeAndroidKeyStore.install();
        Intent intent = launchIntent(address);
        // The class named in the intent is assumed to be an Activity; Class.forName throws
        // ClassNotFoundException if it cannot be loaded.
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the looper is settled.
        ActivityController<Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs the main looper while background work (policy fetch, validation) comes back, up to 5 s. */
    public static void settle(Activity activity) {
        long end = System.currentTimeMillis() + 5000;
        String last = null;
        int quiet = 0;
        // The loop ends after ten consecutive rounds with the same non-null URL, about half a
        // second at 50 ms per round. A null URL, meaning no visible WebView yet, keeps resetting
        // the count, so the loop then runs to the 5 s limit.
        while (System.currentTimeMillis() < end && quiet < 10) {
            ShadowLooper.idleMainLooper();
            String url = loadedUrl(activity);
            // For example, the sequence null, a, a, a... counts 0, 0, 1, 2 and stops once it
            // reaches 10.
            quiet = (url != null && url.equals(last)) ? quiet + 1 : 0;
            last = url;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns at once, skipping the final idle.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last idle after the loop, whether it ended on stability or on the deadline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text takes precedence, and a hint is used only when the text is empty, in brackets;
            // an empty field with hint "Search" gives "[Search]".
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static WebView webView(View view) {
        // A depth-first search in child order that returns the first visible WebView. Unlike
        // collectTexts, it does not stop at invisible ancestors, and only the WebView's own
        // visibility is checked.
        if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = webView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The address the shown web view was last asked to load. */
    public static String loadedUrl(Activity activity) {
        WebView webView = webView(root(activity));
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    public static File screenshot(Activity activity, File file) throws IOException {
        View root = root(activity);
        // Math.max keeps both sides at least 1, because createBitmap rejects a zero width or
        // height, which a root not yet laid out can have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile first, so a relative path such as target/browser-start.png still has a
        // parent directory to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
