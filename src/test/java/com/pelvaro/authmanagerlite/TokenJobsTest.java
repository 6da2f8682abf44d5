package com.pelvaro.authmanagerlite;

import static com.pelvaro.authmanagerlite.AmlTestHost.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.pelvaro.authmanagerlite.common.AuthEvents;
import com.pelvaro.authmanagerlite.common.EventBus;
import com.pelvaro.authmanagerlite.common.exceptions.InvalidTokenType;
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.RequestType;
import com.pelvaro.authmanagerlite.data.model.SSOTokens;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.sso.CleanDatabaseService;
import com.pelvaro.authmanagerlite.sso.LogoutService;
import com.pelvaro.authmanagerlite.sso.OfflineLogoutService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The token jobs through TokenProviderService, with the library started as the app starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
// The library's own host here is AmlTestHost; the browser's Application would start it first with the SDK's.
@Config(application = android.app.Application.class)
public class TokenJobsTest {
    private AmlTestHost host;

    @Before
    public void setUp() throws Exception {
        host = AmlTestHost.start();
    }

    // ------------------------------------------------------------ a trusted app that signed in on its own

    private static HttpURLConnection post(String url, String contentType, String body, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String text(HttpURLConnection c) throws IOException {
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String xml(String doc, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(doc);
        return m.find() ? m.group(1) : "";
    }

    /** Signs in at the store's sign-in page as another trusted app would, and returns its primary token XML. */
    private static String signInElsewhere(String storeName) throws IOException {
        String base = store(storeName) + "/auth/primary";
        HttpURLConnection forms = post(base + "/explicitforms", "application/vnd.citrix.requesttoken+xml", "<requesttoken/>", null);
        String cookie = forms.getHeaderField("Set-Cookie").split(";")[0];
        text(forms);
        HttpURLConnection signIn = post(base + "/signin", "application/x-www-form-urlencoded",
                "username=user1&password=password1&_ri=otherapp%3A%2F%2Fdone", null);
        String ott = signIn.getHeaderField("Location").replaceAll(".*WebviewResponseId=", "");
        return text(post(base + "/postback", "application/x-www-form-urlencoded", "StateContext=&webviewResponseId=" + ott, cookie));
    }

    /** The trusted app hands its tokens over as the SSO JSON. */
    private static boolean shareTokens(String storeName, String primaryXml) {
        return shareTokens(storeName, primaryXml, "", System.currentTimeMillis() + 3_600_000L);
    }

    private static boolean shareTokens(String storeName, String primaryXml, String oauthJson, long primaryExpiry) {
        Gson gson = new Gson();
        String base = store(storeName) + "/auth/primary";
        AuthChallenge challenge = new AuthChallenge("pelvaro.auth." + storeName + ".primary", "", "notoken",
                base + "/requesttoken", base);
        RequestTokenResponse primary = new RequestTokenResponse(xml(primaryXml, "for-service"), xml(primaryXml, "issued"),
                xml(primaryXml, "expiry"), xml(primaryXml, "lifetime"), xml(primaryXml, "token"),
                primaryExpiry, xml(primaryXml, "webLogoffUrl"), base);
        SSOTokens tokens = new SSOTokens(storeName, "user1", store(storeName), "User One", challenge.getRealm(), base,
                gson.toJson(challenge), gson.toJson(primary), "aml-test-client", "offline_access", oauthJson);
        return TokenProviderService.setSSOTokens(gson.toJson(tokens));
    }

    /** Signs in at the OIDC provider as another trusted app (PKCE code flow) and returns its token JSON. */
    private static String oidcSignInElsewhere() throws Exception {
        String verifier = "verifier-0123456789-0123456789-0123456789-0123";
        String challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        String oidc = AmlTestHost.server.baseUrl() + "/oidc";
        HttpURLConnection signIn = post(oidc + "/authorize", "application/x-www-form-urlencoded",
                "username=user1&password=password1&client_id=other&redirect_uri=otherapp%3A%2F%2Fcb&code_challenge=" + challenge
                        + "&code_challenge_method=S256&state=s1", null);
        String code = signIn.getHeaderField("Location").replaceAll(".*code=([^&]*).*", "$1");
        return text(post(oidc + "/token", "application/x-www-form-urlencoded",
                "grant_type=authorization_code&code=" + code + "&code_verifier=" + verifier + "&redirect_uri=otherapp%3A%2F%2Fcb", null));
    }

    private static void signOutOfStore(String storeName, String primaryXml) throws IOException {
        text(post(store(storeName) + "/auth/destroytoken", "application/vnd.citrix.destroytoken+xml",
                "<destroytoken><token>" + xml(primaryXml, "token") + "</token></destroytoken>", null));
    }

    private static Result<?> serviceToken(String storeName, String resource) throws Exception {
        return serviceToken(storeName, resource, false);
    }

    private static Result<?> serviceToken(String storeName, String resource, boolean showAuthPrompt) throws Exception {
        TokenRequestParams request = new TokenRequestParams(new URL(store(storeName) + "/resource/" + resource), RequestType.GET,
                store(storeName), null, null, "user1", null, false, showAuthPrompt);
        return TokenProviderService.getTokenForRequestSync(request);
    }

    /** The next activity the library or this test's activities asked Android to start. */
    private static Intent nextStarted() throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        AmlTestHost.waitFor(() -> {
            Intent started = AmlTestHost.nextStartedActivity();
            next.set(started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    /** Starts that activity as Android would. */
    private static ActivityController<? extends Activity> startNext() throws Exception {
        Intent intent = nextStarted();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void serviceTokenWithSharedPrimaryToken() throws Exception {
        assertTrue(shareTokens("demo", signInElsewhere("demo")));

        Result<?> result = serviceToken("demo", "files");

        RequestTokenResponse token = (RequestTokenResponse) ((Result.Success<?>) result).getData();
        assertTrue(token.isTokenValid());
        assertEquals("pelvaro.store.demo.service", token.getTokenForService());
        HttpURLConnection resource = (HttpURLConnection) new URL(store("demo") + "/resource/files").openConnection();
        resource.setRequestProperty("Authorization", "CitrixAuth " + token.getToken());
        assertEquals(200, resource.getResponseCode());
    }

    @Test
    public void expiredServiceTokenFails() throws Exception {
        assertTrue(shareTokens("expiring", signInElsewhere("expiring")));
        AmlTestHost.server.setTokenLifetimeSeconds(-60);

        try {
            serviceToken("expiring", "files");
            fail("an expired token must not be handed out");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), e.getCause() instanceof InvalidTokenType);
        }
    }

    @Test
    public void refusedPrimaryTokenEndsWithoutPrompt() throws Exception {
        String primaryXml = signInElsewhere("refusing");
        assertTrue(shareTokens("refusing", primaryXml));
        // The other app signs out: the store no longer takes that primary token.
        signOutOfStore("refusing", primaryXml);

        Result<?> result = serviceToken("refusing", "files");

        assertTrue(String.valueOf(result), result instanceof Result.Cancelled);
        // The sign-in source reports the switch on its own thread just after it releases the waiting request.
        AmlTestHost.waitFor(() -> host.events.contains("ControlSwitch_AuthToSSP"));
        assertTrue(host.events.toString(), host.events.contains("ControlSwitch_AuthToSSP"));
    }

    @Test
    public void primaryTokenRenewedThroughOidcRefresh() throws Exception {
        host.oidcStores.add(store("oidc"));
        // The other app's primary token has run out, its OIDC refresh token has not.
        assertTrue(shareTokens("oidc", signInElsewhere("oidc"), oidcSignInElsewhere(), System.currentTimeMillis() - 60_000L));

        Result<?> result = serviceToken("oidc", "files");

        RequestTokenResponse token = (RequestTokenResponse) ((Result.Success<?>) result).getData();
        assertEquals("pelvaro.store.oidc.service", token.getTokenForService());

        // A refresh token the provider has revoked is refused; without a sign-in prompt the request ends cancelled.
        host.oidcStores.add(store("revoked"));
        String oauth = oidcSignInElsewhere();
        text(post(AmlTestHost.server.baseUrl() + "/oidc/revoke", "application/x-www-form-urlencoded",
                "token=" + oauth.replaceAll(".*\"refresh_token\":\"([^\"]*)\".*", "$1"), null));
        assertTrue(shareTokens("revoked", signInElsewhere("revoked"), oauth, System.currentTimeMillis() - 60_000L));
        assertTrue(serviceToken("revoked", "files") instanceof Result.Cancelled);
    }

    @Test
    public void primaryTokenWhenFirstRequestGetsChoices() throws Exception {
        host.oidcStores.add(store("choices"));
        assertTrue(shareTokens("choices", signInElsewhere("choices"), oidcSignInElsewhere(), System.currentTimeMillis() - 60_000L));
        String base = store("choices") + "/auth/primary";
        // The caller hands in the primary realm's challenge, so the first token request is answered with the choices (300).
        TokenRequestParams request = new TokenRequestParams(new URL(base), RequestType.GET, store("choices"), null,
                "CitrixAuth realm=\"pelvaro.auth.choices.primary\", reqtokentemplate=\"\", reason=\"notoken\", locations=\""
                        + base + "/requesttoken\", serviceroot-hint=\"" + base + "\"", "user1", null, false, false);

        Result<?> result = TokenProviderService.getTokenForRequestSync(request);

        RequestTokenResponse token = (RequestTokenResponse) ((Result.Success<?>) result).getData();
        assertEquals("pelvaro.auth.choices.primary", token.getTokenForService());
    }

    @Test
    public void signInInWebViewWithoutCustomTabsBrowser() throws Exception {
        // No browser with a custom-tabs service is installed, so the sign-in page opens in the library's web view.
        host.oidcStores.add(store("webview"));
        FutureTask<Result<?>> request = new FutureTask<>(() -> serviceToken("webview", "files", true));
        new Thread(request).start();

        try {
            signInInWebView(startNext().pause());
        } catch (Throwable e) {
            // A sign-in left open would hold up the next one; it ends as when its window is closed.
            EventBus.INSTANCE.publish(new AuthEvents.EventOIDCCodeFetchFailure(new LoginCancelledByUser("test failed")));
            throw e;
        }
        RequestTokenResponse token = (RequestTokenResponse) ((Result.Success<?>) request.get(20, TimeUnit.SECONDS)).getData();
        assertEquals("pelvaro.store.webview.service", token.getTokenForService());
    }

    private static void signInInWebView(ActivityController<? extends Activity> launcher) throws Exception {
        AmlTestHost.signIn(startNext().get().findViewById(R.id.webView));
        startNext();
        launcher.newIntent(nextStarted()).resume();
    }

    @Test
    public void logoutJobsAreScheduled() {
        TokenProviderService.logout(store("demo"));
        TokenProviderService.offlineLogout(store("demo"));
        TokenProviderService.onAuthDomainChanged("demo");
        TokenProviderService.cleanDatabase();

        android.app.job.JobScheduler scheduler = AmlTestHost.app.getSystemService(android.app.job.JobScheduler.class);
        assertEquals(LogoutService.class.getName(), scheduler.getPendingJob(1).getService().getClassName());
        assertEquals(store("demo"), scheduler.getPendingJob(1).getExtras().getString("Data"));
        assertEquals(OfflineLogoutService.class.getName(), scheduler.getPendingJob(2).getService().getClassName());
        assertEquals("demo", scheduler.getPendingJob(3).getExtras().getString("Data"));
        assertEquals(CleanDatabaseService.class.getName(), scheduler.getPendingJob(4).getService().getClassName());
    }

    @Test
    public void activeStoreSetThenRead() throws Exception {
        assertTrue(shareTokens("demo", signInElsewhere("demo")));
        TokenProviderService.setActiveStoreUrl(store("demo"));
        java.util.concurrent.atomic.AtomicReference<String> active = new java.util.concurrent.atomic.AtomicReference<>();
        for (int i = 0; i < 100 && !store("demo").equals(active.get()); i++) {
            TokenProviderService.getActiveStoreUrlAsync(active::set);
            Thread.sleep(50);
        }
        assertEquals(store("demo"), active.get());
    }

    @Test
    public void sharedTokensAreHandedBack() throws Exception {
        String primaryXml = signInElsewhere("demo");
        assertTrue(shareTokens("demo", primaryXml));
        assertTrue(!TokenProviderService.setSSOTokens("{not json"));

        String shared = TokenProviderService.getSSOTokens(store("demo"));

        assertTrue(String.valueOf(shared), shared != null && shared.contains(xml(primaryXml, "token")));
    }

    @Test
    public void storeAuthType() throws Exception {
        java.util.concurrent.atomic.AtomicReference<Object> type = new java.util.concurrent.atomic.AtomicReference<>();
        TokenProviderService.getAuthTypeForStoreUrlAsync(store("demo") + "/", type::set);
        AmlTestHost.waitFor(() -> type.get() != null);
        assertEquals(new com.pelvaro.workspace.helper.model.Result.Success<>(com.pelvaro.workspace.helper.model.CtxStoreAuthType.CIPDSAUTH), type.get());
        assertTrue(TokenProviderService.isAuthTypeSupported("CIPDSAUTH"));
    }
}
