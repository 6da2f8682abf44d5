package com.pelvaro.authmanagerlite;

import static com.pelvaro.authmanagerlite.AmlTestHost.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.pelvaro.authmanagerlite.common.exceptions.InvalidTokenType;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.RequestType;
import com.pelvaro.authmanagerlite.data.model.SSOTokens;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The token jobs through TokenProviderService, with the library started as the app starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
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

    /** The trusted app hands its tokens over as the SSO JSON (A5). */
    private static boolean shareTokens(String storeName, String primaryXml) {
        Gson gson = new Gson();
        String base = store(storeName) + "/auth/primary";
        AuthChallenge challenge = new AuthChallenge("pelvaro.auth." + storeName + ".primary", "", "notoken",
                base + "/requesttoken", base);
        RequestTokenResponse primary = new RequestTokenResponse(xml(primaryXml, "for-service"), xml(primaryXml, "issued"),
                xml(primaryXml, "expiry"), xml(primaryXml, "lifetime"), xml(primaryXml, "token"),
                System.currentTimeMillis() + 3_600_000L, xml(primaryXml, "webLogoffUrl"), base);
        SSOTokens tokens = new SSOTokens(storeName, "user1", store(storeName), "User One", challenge.getRealm(), base,
                gson.toJson(challenge), gson.toJson(primary), "", "", "");
        return TokenProviderService.setSSOTokens(gson.toJson(tokens));
    }

    private static Result<?> serviceToken(String storeName, String resource) throws Exception {
        TokenRequestParams request = new TokenRequestParams(new URL(store(storeName) + "/resource/" + resource), RequestType.GET,
                store(storeName), null, null, "user1", null, false, false);
        return TokenProviderService.getTokenForRequestSync(request);
    }

    @Test
    public void a1_serviceTokenWithSharedPrimaryToken() throws Exception {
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
    public void a1_expiredServiceTokenFails() throws Exception {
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
    public void a1_refusedPrimaryTokenEndsWithoutPrompt() throws Exception {
        String primaryXml = signInElsewhere("refusing");
        assertTrue(shareTokens("refusing", primaryXml));
        // The other app signs out: the store no longer takes that primary token.
        text(post(store("refusing") + "/auth/destroytoken", "application/vnd.citrix.destroytoken+xml",
                "<destroytoken><token>" + xml(primaryXml, "token") + "</token></destroytoken>", null));

        Result<?> result = serviceToken("refusing", "files");

        assertTrue(String.valueOf(result), result instanceof Result.Cancelled);
        assertTrue(host.events.toString(), host.events.contains("ControlSwitch_AuthToSSP"));
    }
}
