package com.pelvaro.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.pelvaro.mvpn.TunnelledWebViewClient;
import com.pelvaro.start.BrowserHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Certificate and sign-in prompts, file upload, camera, permission and location prompts. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPromptsTest {
    private ActivityController<Activity> mController;
    private final List<String> mAnswers = new ArrayList<String>();

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        WebViewClientBase.clearCredentials();
    }

    private Activity start(String address) throws Exception {
        mController = BrowserHost.start(address);
        return mController.get();
    }

    private static WebView webView(Activity activity) {
        return BrowserHost.webView(BrowserHost.root(activity));
    }

    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the runtime permission request the activity made, as the system dialog would. */
    private static void grantRequestedPermission(Activity activity, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
    }

    private HttpAuthHandler authHandler(final boolean useCached) {
        return new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return useCached;
            }

            @Override
            public void proceed(String username, String password) {
                mAnswers.add("proceed " + username + ":" + password);
            }

            @Override
            public void cancel() {
                mAnswers.add("cancel");
            }
        };
    }

    @Test
    public void sslErrorShowsTheCertificateAndContinuesOnceAccepted() throws Exception {
        Activity activity = start("https://bad-cert.example.com/");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        SslCertificate certificate = new SslCertificate("CN=bad-cert.example.com", "CN=Unknown Issuer", new Date(0), new Date());
        SslError error = new SslError(SslError.SSL_UNTRUSTED, certificate, "https://bad-cert.example.com/");
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                mAnswers.add("proceed");
            }

            @Override
            public void cancel() {
                mAnswers.add("cancel");
            }
        };

        client.onReceivedSslError(webView, handler, error);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.security_warning), shadowOf(warning).getTitle().toString());
        AlertDialog certificateDialog = click(warning, AlertDialog.BUTTON_NEUTRAL);
        List<String> shown = BrowserHost.visibleTexts(certificateDialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("bad-cert.example.com") && shown.contains("Unknown Issuer"));
        assertTrue(shown.contains(activity.getString(R.string.ssl_untrusted)));
        click(click(certificateDialog, AlertDialog.BUTTON_POSITIVE), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[proceed]", mAnswers.toString());

        client.onReceivedSslError(webView, handler, error);
        assertEquals("[proceed, proceed]", mAnswers.toString());
    }

    @Test
    public void httpSignInIsAskedOnceThenAnsweredFromTheCache() throws Exception {
        Activity activity = start("https://intranet.example.com/");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onReceivedHttpAuthRequest(webView, authHandler(false), "intranet.example.com", "Staff");
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(signIn).getTitle().toString().contains("intranet.example.com \"Staff\""));
        ((EditText) signIn.findViewById(R.id.username)).setText(" jane ");
        ((EditText) signIn.findViewById(R.id.password)).setText("pa ss");
        click(signIn, AlertDialog.BUTTON_POSITIVE);

        client.onReceivedHttpAuthRequest(webView, authHandler(true), "intranet.example.com", "Staff");
        assertSame(signIn, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[proceed jane:pa ss, proceed jane:pa ss]", mAnswers.toString());
    }

    @Test
    public void httpSignInDismissedWithBackCancelsTheRequest() throws Exception {
        Activity activity = start("https://intranet.example.com/");
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, authHandler(false), "intranet.example.com", "Staff");

        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("[cancel]", mAnswers.toString());
    }

    @Test
    public void clientCertificateRequestThroughTheTunnelOpensTheKeyChainChooser() throws Exception {
        Activity activity = start("https://mtls.example.com/");
        WebView webView = webView(activity);
        WebViewClient tunnelled = new TunnelledWebViewClient(shadowOf(webView).getWebViewClient());

        tunnelled.onReceivedClientCertRequest(webView, new ClientCertRequest() {
            public String[] getKeyTypes() {
                return new String[] {"RSA"};
            }

            public Principal[] getPrincipals() {
                return null;
            }

            public String getHost() {
                return "mtls.example.com";
            }

            public int getPort() {
                return 8443;
            }

            public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
                mAnswers.add("proceed");
            }

            public void ignore() {
                mAnswers.add("ignore");
            }

            public void cancel() {
                mAnswers.add("cancel");
            }
        });

        Intent chooser = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", chooser.getAction());
        assertTrue(chooser.getExtras().toString(), chooser.getExtras().toString().contains("mtls.example.com%3A8443"));
        assertTrue(mAnswers.isEmpty());
    }

    @Test
    public void fileUploadAsksForStorageThenTakesAPhotoFromTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp).exported = true;
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        Activity activity = start("https://upload.example.com/");
        WebView webView = webView(activity);
        final List<Uri[]> chosen = new ArrayList<Uri[]>();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::add, imageParams());
        grantRequestedPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pelvaro.browser.zipfileprovider", photo.getAuthority());

        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[] {photo}, chosen.get(0));
    }

    private static WebChromeClient.FileChooserParams imageParams() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            public boolean isCaptureEnabled() {
                return true;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void fileUploadWithStorageRefusedAnswersThePageWithNothing() throws Exception {
        Activity activity = start("https://upload.example.com/refused");
        WebView webView = webView(activity);
        final List<Uri[]> chosen = new ArrayList<Uri[]>();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::add, imageParams());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(1, chosen.size());
        assertEquals(null, chosen.get(0));
    }

    @Test
    public void locationPromptAsksForThePermissionThenTheUser() throws Exception {
        Activity activity = start("https://maps.example.com/");
        Message allowLocation = Message.obtain();
        Bundle change = new Bundle();
        change.putString("policyName", "DisableLocation");
        change.putString("newValue", "false");
        allowLocation.setData(change);
        new MobileBrowserApplication.PolicyChangeHandler((MobileBrowserApplication) RuntimeEnvironment.getApplication())
                .handleMessage(allowLocation);
        WebView webView = webView(activity);

        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
                (origin, allow, retain) -> mAnswers.add(origin + " " + allow + " " + retain));
        assertTrue(mAnswers.isEmpty());
        grantRequestedPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(BrowserHost.visibleTexts(prompt.getWindow().getDecorView()).toString().contains("maps.example.com"));
        prompt.findViewById(R.id.shareBtn).performClick();
        assertEquals("[https://maps.example.com true true]", mAnswers.toString());
    }
}
