/*
 * Drives framework callbacks through Robolectric into subclasses of the citrixSuper bases and
 * records which ctx_ overrides run. Each app-side class calls the super ctx_ method and appends a
 * marker to a list, so one equality check covers both arrival and order. Provider, receiver and
 * web view client calls go through the content resolver, a registered broadcast and
 * TunnelledWebViewClient, rather than calling the ctx_ methods directly.
 */
package citrixSuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;

import com.pelvaro.mvpn.TunnelledWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The framework's callbacks reach the ctx_ overrides of the app's classes through the citrixSuper
 * bases, and the ctx_ defaults still run the framework's own work.
 */
@RunWith(RobolectricTestRunner.class)
public class WrappingLayerCallbacksTest {

    /** Overrides the ctx_ callbacks as BaseActivity and WebViewActivity do. */
    public static class AppActivity extends citrixSuper.androidx.appcompat.app.AppCompatActivity {
        /**
         * Markers in call order; the whole list is compared, so a missing, extra or reordered
         * callback fails the test.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void ctx_onCreate(Bundle savedInstanceState) {
            // Recorded before the super call, unlike the others; since each lifecycle callback
            // runs once, the order still follows the lifecycle.
            calls.add("create");
            super.ctx_onCreate(savedInstanceState);
        }

        @Override
        protected void ctx_onStart() {
            super.ctx_onStart();
            calls.add("start");
        }

        @Override
        protected void ctx_onResume() {
            super.ctx_onResume();
            calls.add("resume");
        }

        @Override
        protected void ctx_onNewIntent(Intent intent) {
            super.ctx_onNewIntent(intent);
            // Includes the action, so the expected list shows that the intent given to newIntent
            // arrived unchanged.
            calls.add("newIntent " + intent.getAction());
        }

        @Override
        public void ctx_onBackPressed() {
            calls.add("back");
            super.ctx_onBackPressed();
        }

        @Override
        protected void ctx_onStop() {
            super.ctx_onStop();
            calls.add("stop");
        }

        @Override
        protected void ctx_onDestroy() {
            super.ctx_onDestroy();
            calls.add("destroy");
        }
    }

    /** Overrides the ctx_ callbacks of the plain activity base, as MamClientAuthActivity does. */
    public static class PlainActivity extends citrixSuper.android.app.Activity {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void ctx_onCreate(Bundle savedInstanceState) {
            super.ctx_onCreate(savedInstanceState);
            calls.add("create");
        }

        @Override
        protected void ctx_onActivityResult(int requestCode, int resultCode, Intent data) {
            super.ctx_onActivityResult(requestCode, resultCode, data);
            // The marker holds both codes: for request 7 with RESULT_OK (-1) it reads "result 7
            // -1".
            calls.add("result " + requestCode + " " + resultCode);
        }
    }

    /** Keeps rows in memory, as the app's providers keep theirs in a database. */
    public static class AppProvider extends citrixSuper.android.content.ContentProvider {
        /**
         * The provider's only storage; insert, update, delete and query all work on this list and
         * ignore the uri, selection and arguments.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean ctx_onCreate() {
            return true;
        }

        @Override
        public Cursor ctx_query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A single title column filled row by row; projection, selection and sort order are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {"title"});
            for (ContentValues row : rows) {
                cursor.addRow(new Object[] {row.getAsString("title")});
            }
            return cursor;
        }

        @Override
        public Uri ctx_insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Appends the new row count to the uri: the first insert into .../bookmarks returns
            // .../bookmarks/1.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public int ctx_update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            for (ContentValues row : rows) {
                // Merges the values into every row whatever the selection; with one row stored,
                // update returns 1.
                row.putAll(values);
            }
            return rows.size();
        }

        @Override
        public int ctx_delete(Uri uri, String selection, String[] selectionArgs) {
            // Counted before clearing, since clear leaves the size at zero.
            int count = rows.size();
            rows.clear();
            return count;
        }

        @Override
        public String getType(Uri uri) {
            // Overridden directly rather than as a ctx_ method; null reports no MIME type.
            return null;
        }
    }

    /** Records what reaches ctx_onReceive, as PolicyChangeReceiver handles it. */
    public static class AppReceiver extends citrixSuper.android.content.BroadcastReceiver {
        final List<String> received = new ArrayList<>();

        @Override
        public void ctx_onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
        }
    }

    @Test
    public void activityLifecycleReachesCtxOverrides() {
        // setup runs create, start and resume, which give the first three expected markers.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        controller.newIntent(new Intent("open"));
        activity.onBackPressed();
        // pause adds nothing because ctx_onPause is not overridden; stop and destroy add the last
        // two markers.
        controller.pause().stop().destroy();

        assertEquals(List.of("create", "start", "resume", "newIntent open", "back", "stop", "destroy"), activity.calls);
        // The ctx_onBackPressed default is the framework's back: it finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plainActivityResultReachesCtxOverride() {
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        activity.startActivityForResult(new Intent("pick"), 7);
        // Robolectric delivers a result for the intent started above, and it reaches
        // ctx_onActivityResult with request code 7.
        shadowOf(activity).receiveResult(new Intent("pick"), android.app.Activity.RESULT_OK, new Intent());

        assertEquals(List.of("create", "result 7 " + android.app.Activity.RESULT_OK), activity.calls);
    }

    @Test
    public void providerCallsReachCtxOverrides() {
        // Registers this provider under the authority, so resolver calls on content uris with it
        // reach this instance.
        Robolectric.buildContentProvider(AppProvider.class).create("com.pelvaro.test.provider");
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://com.pelvaro.test.provider/bookmarks");
        ContentValues values = new ContentValues();
        values.put("title", "Home");

        // First row, so ctx_insert appends 1 to the uri.
        assertEquals(Uri.parse("content://com.pelvaro.test.provider/bookmarks/1"), context.getContentResolver().insert(uri, values));
        values.put("title", "Start");
        assertEquals(1, context.getContentResolver().update(uri, values, null, null));
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Start", cursor.getString(0));
        }
        assertEquals(1, context.getContentResolver().delete(uri, null, null));
    }

    @Test
    public void broadcastReachesCtxOnReceive() {
        Context context = RuntimeEnvironment.getApplication();
        AppReceiver receiver = new AppReceiver();
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; the broadcast
        // below names the app's own package to match.
        context.registerReceiver(receiver, new IntentFilter("com.pelvaro.POLICY_CHANGED"), Context.RECEIVER_NOT_EXPORTED);

        context.sendBroadcast(new Intent("com.pelvaro.POLICY_CHANGED").setPackage(context.getPackageName()));
        // Broadcasts are delivered on the main looper, so it has to run before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.pelvaro.POLICY_CHANGED"), receiver.received);
    }

    @Test
    public void tunnelledClientCertRequestReachesWrappedClientsHook() {
        final List<ClientCertRequest> hooked = new ArrayList<>();
        // An anonymous subclass that overrides only the ctx_ hook; hooked records each request the
        // hook gets.
        citrixSuper.android.webkit.WebViewClient browserClient = new citrixSuper.android.webkit.WebViewClient() {
            @Override
            public void ctx_onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                hooked.add(request);
            }
        };
        // A request with a fixed host and port whose actions do nothing; only its identity is
        // checked.
        ClientCertRequest request = new ClientCertRequest() {
            @Override public String[] getKeyTypes() { return null; }
            @Override public Principal[] getPrincipals() { return null; }
            @Override public String getHost() { return "intranet.example"; }
            @Override public int getPort() { return 443; }
            @Override public void proceed(PrivateKey privateKey, X509Certificate[] chain) { }
            @Override public void ignore() { }
            @Override public void cancel() { }
        };

        // TunnelledWebViewClient wraps the browser client; its onReceivedClientCertRequest has to
        // hand the request on to the wrapped client's ctx_ hook.
        new TunnelledWebViewClient(browserClient).onReceivedClientCertRequest(
                new WebView(RuntimeEnvironment.getApplication()), request);

        assertEquals(1, hooked.size());
        // The same object reached the hook exactly once.
        assertSame(request, hooked.get(0));
    }
}
