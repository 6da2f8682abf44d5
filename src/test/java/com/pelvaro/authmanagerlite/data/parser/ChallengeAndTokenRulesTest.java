package com.pelvaro.authmanagerlite.data.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.authmanagerlite.AmlTestHost;
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the service token job rests on: reading the CitrixAuth challenge and deciding a token's expiry. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeAndTokenRulesTest {
    private static final String CHALLENGE = "CitrixAuth realm=\"pelvaro.auth.acme.primary\", reqtokentemplate=\"\", "
            + "reason=\"%s\", locations=\"https://s/auth/requesttoken\", serviceroot-hint=\"%s\"";

    @Before
    public void setUp() throws Exception {
        AmlTestHost.start();
    }

    @Test
    public void challengeFieldsTenantAndReasonCodes() {
        AuthChallenge c = new AuthChallengeParser().parse(String.format(CHALLENGE, "expired", "https://s/root"), "https://fallback");
        assertEquals("https://s/auth/requesttoken", c.getLocations());
        assertEquals("https://s/root", c.getServiceRootHint());
        assertEquals("acme", c.getRealmTenant());
        assertEquals(1, c.getReasonCode());
        assertEquals(0, new AuthChallenge("a.b", "", "notoken", "l", "h").getReasonCode());
        assertEquals(3, new AuthChallenge("a.b", "", "badpassword", "l", "h").getReasonCode());
        assertEquals(4, new AuthChallenge("a.b", "", "whatever", "l", "h").getReasonCode());
        assertEquals("", new AuthChallenge("a.b.c", "", "", "l", "h").getRealmTenant());
    }

    @Test
    public void emptyServiceRootHintFallsBackToRequestUrl() {
        AuthChallenge c = new AuthChallengeParser().parse(String.format(CHALLENGE, "notoken", ""), "https://fallback/x");
        assertEquals("https://fallback/x", c.getServiceRootHint());
    }

    @Test
    public void malformedChallengesAreRejected() {
        for (String bad : new String[]{"Basic realm=\"x\"", "CitrixAuth realm=\"x\", reason=\"notoken\""}) {
            try {
                new AuthChallengeParser().parse(bad, "https://fallback");
                fail(bad);
            } catch (Exception e) {
                assertTrue(e instanceof AuthChallengeException);
            }
        }
        assertFalse(new AuthChallenge("r", "", "notoken", "", "h").isComplete());
    }

    @Test
    public void tokenExpiryRules() {
        long now = System.currentTimeMillis();
        assertTrue(new RequestTokenResponse("s", "i", "e", "l", "tok", now + 60_000, null, null).isTokenValid());
        assertFalse(new RequestTokenResponse("s", "i", "e", "l", "tok", now - 1, null, null).isTokenValid());
        assertFalse(new RequestTokenResponse("s", "i", "e", "l", "", now + 60_000, null, null).isTokenValid());

        // The relative lifetime wins over the absolute expiry; without a lifetime span the expiry date counts.
        String doc = "<requesttokenresponse><for-service>svc</for-service><issued>2020-01-01T00:00:00.000Z</issued>"
                + "<expiry>%s</expiry><lifetime>%s</lifetime><token>t1</token></requesttokenresponse>";
        RequestTokenResponse byLifetime = new RequestTokenResponseParser(String.format(doc, "2020-01-01T01:00:00.000Z", "01:00:00"), "https://s").parse();
        assertTrue(byLifetime.isTokenValid());
        RequestTokenResponse byExpiry = new RequestTokenResponseParser(String.format(doc, "2020-01-01T01:00:00.000Z", "0"), "https://s").parse();
        assertFalse(byExpiry.isTokenValid());
        assertEquals("https://s", byExpiry.getServiceHintUrl());
    }
}
