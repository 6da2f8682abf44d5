package com.pelvaro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelvaro.media.html.HtmlFilePreview;
import com.pelvaro.media.zip.FileExplorerFragment;
import com.pelvaro.media.zip.Node;
import com.pelvaro.media.zip.ZipDialog;
import com.pelvaro.media.zip.ZipViewer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A zip's address typed into the media app opens it in ZipViewer, which lists its entries,
 * extracts a tapped entry and opens it in the viewer for its type through the file provider; an
 * encrypted entry asks for its password and a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MediaApplication.class)
public class ZipViewerTest {

    /** FileProvider keeps its roots per authority for the process; each test has its own files folder. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static void add(ZipFile zip, String name, String content, ZipParameters parameters) throws Exception {
        parameters.setFileNameInZip(name);
        zip.addStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), parameters);
    }

    private ZipViewer open() throws Exception {
        File archive = MediaTestSupport.makeFile("archive.zip", new byte[0]);
        archive.delete();
        add(new ZipFile(archive), "notes.txt", "plain notes", new ZipParameters());
        add(new ZipFile(archive), "docs/readme.txt", "in a folder", new ZipParameters());
        ZipParameters encrypted = new ZipParameters();
        encrypted.setEncryptFiles(true);
        encrypted.setEncryptionMethod(EncryptionMethod.AES);
        encrypted.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        add(new ZipFile(archive, "right".toCharArray()), "secret.txt", "classified", encrypted);

        // As a user opens it: the archive's address typed in the media app and Go pressed.
        ShadowActivity media = shadowOf(MediaActivityTest.go("file://" + archive.getAbsolutePath()));
        MediaTestSupport.waitFor(() -> media.peekNextStartedActivityForResult() != null);
        Intent intent = media.getNextStartedActivityForResult().intent;
        assertEquals(ZipViewer.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        ZipViewer viewer = Robolectric.buildActivity(ZipViewer.class, intent).setup().get();
        MediaTestSupport.waitFor(() -> explorer(viewer) != null && explorer(viewer).getView() != null);
        return viewer;
    }

    private static Fragment explorer(ZipViewer viewer) {
        return viewer.getFragmentManager().findFragmentByTag(FileExplorerFragment.class.getName());
    }

    private static void tap(ZipViewer viewer, String name) {
        ListView list = viewer.findViewById(R.id.explorer_list_view);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Node) adapter.getItem(i)).getNodeKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static String listed(ZipViewer viewer) {
        ListView list = viewer.findViewById(R.id.explorer_list_view);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.append(((TextView) row.findViewById(R.id.filename)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    private static ZipDialog dialog(ZipViewer viewer) {
        return (ZipDialog) viewer.getFragmentManager().findFragmentByTag("ZipDialog");
    }

    private static void enterPassword(ZipDialog dialog, String password) {
        ((EditText) dialog.getView().findViewById(R.id.file_password)).setText(password);
        dialog.getView().findViewById(R.id.ok).performClick();
    }

    @Test
    public void listsExtractsAndOpensAnEntry() throws Exception {
        ZipViewer viewer = open();
        assertEquals("archive.zip", ((TextView) viewer.findViewById(R.id.zip_title)).getText().toString());
        assertEquals("notes.txt docs secret.txt", listed(viewer));

        tap(viewer, "docs");
        assertEquals("readme.txt", listed(viewer));
        viewer.onBackPressed();
        assertEquals("notes.txt docs secret.txt", listed(viewer));

        ShadowActivity shadow = shadowOf(viewer);
        tap(viewer, "notes.txt");
        MediaTestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent opened = shadow.getNextStartedActivityForResult().intent;
        assertEquals("text/plain", opened.getType());
        assertEquals(HtmlFilePreview.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.pelvaro.media.fileprovider", opened.getData().getAuthority());
        assertEquals("plain notes", new String(MediaTestSupport.read(
                viewer.getContentResolver().openInputStream(opened.getData())), StandardCharsets.UTF_8));
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        ZipViewer viewer = open();
        tap(viewer, "secret.txt");
        MediaTestSupport.waitFor(() -> dialog(viewer) != null && dialog(viewer).getView() != null);
        ZipDialog first = dialog(viewer);

        enterPassword(first, "wrong");
        MediaTestSupport.waitFor(() -> dialog(viewer) != null && dialog(viewer) != first
                && dialog(viewer).getView() != null);
        ZipDialog again = dialog(viewer);
        assertNotSame(first, again);
        assertEquals(viewer.getString(R.string.wv_incorrectPassword),
                ((TextView) again.getView().findViewById(R.id.enter_password_summary)).getText().toString());
        assertNull(shadowOf(viewer).peekNextStartedActivityForResult());

        enterPassword(again, "right");
        MediaTestSupport.waitFor(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
        Intent opened = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals("classified", new String(MediaTestSupport.read(
                viewer.getContentResolver().openInputStream(opened.getData())), StandardCharsets.UTF_8));
    }

    @Test
    public void aCorruptEntrySaysItCouldNotBeExtracted() throws Exception {
        File archive = MediaTestSupport.makeFile("broken.zip", new byte[0]);
        archive.delete();
        ZipParameters stored = new ZipParameters();
        stored.setCompressionMethod(CompressionMethod.STORE);
        add(new ZipFile(archive), "notes.txt", "plain notes", stored);
        String bytes = new String(Files.readAllBytes(archive.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(archive.toPath(), bytes.replace("plain notes", "other notes").getBytes(StandardCharsets.ISO_8859_1));

        ShadowActivity media = shadowOf(MediaActivityTest.go("file://" + archive.getAbsolutePath()));
        MediaTestSupport.waitFor(() -> media.peekNextStartedActivityForResult() != null);
        ZipViewer viewer = Robolectric.buildActivity(ZipViewer.class, media.getNextStartedActivityForResult().intent).setup().get();
        MediaTestSupport.waitFor(() -> explorer(viewer) != null && explorer(viewer).getView() != null);

        tap(viewer, "notes.txt");
        MediaTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(viewer.getString(R.string.wv_unzip_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(viewer).peekNextStartedActivityForResult());
    }
}
