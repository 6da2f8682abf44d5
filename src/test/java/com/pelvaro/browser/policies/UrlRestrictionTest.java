package com.pelvaro.browser.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the URL restriction policy. */
@RunWith(RobolectricTestRunner.class)
public class UrlRestrictionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private boolean allowed(String url) {
        return UrlRestriction.rewriteUrlAndCheckAllowed(url, true, context).second;
    }

    @Test
    public void firstMatchingRuleDecidesAndTheBlockPageAlwaysShows() {
        assertTrue(UrlRestriction.parse("+*.good.example*,-*example*", context));

        assertTrue(allowed("https://www.good.example/page"));
        assertFalse(allowed("https://bad.example/page"));
        assertTrue(allowed("https://other.org/"));
        assertTrue(allowed(""));

        assertTrue(UrlRestriction.parse("-*", context));
        assertFalse(allowed("https://other.org/"));
        assertTrue(allowed("file:///android_asset/blocked.html"));

        assertTrue(UrlRestriction.parse("", context));
        assertTrue(allowed("https://other.org/"));
    }

    @Test
    public void invalidPolicyIsRefusedAndTheRulesInForceStay() {
        assertTrue(UrlRestriction.parse("-*bad*", context));

        assertFalse(UrlRestriction.parse("+*good*,bad", context));
        assertFalse(allowed("https://bad.example/"));
        assertFalse(UrlRestriction.parse("-[", context));
        assertFalse(allowed("https://bad.example/"));
    }

    @Test
    public void policyWithAnEmptyEntryIsRefusedWithoutThrowing() {
        assertTrue(UrlRestriction.parse("-*bad*", context));

        assertFalse(UrlRestriction.parse("+*good*,,-*", context));
        assertFalse(allowed("https://bad.example/"));
        assertTrue(allowed("https://other.org/"));
    }

    @Test
    public void onlyMainAddressesAreRewrittenAndTheRewrittenAddressIsChecked() {
        assertTrue(UrlRestriction.parse("-http:*", context));

        assertEquals("http://intranet.example/a?b=1",
                UrlRestriction.rewriteUrlAndCheckAllowed("ctxmobilebrowser://intranet.example/a?b=1", true, context).first);
        assertFalse(allowed("ctxmobilebrowser://intranet.example/a"));
        assertEquals("https://intranet.example/a",
                UrlRestriction.rewriteUrlAndCheckAllowed("ctxmobilebrowsers://intranet.example/a", true, context).first);
        assertEquals("ctxmobilebrowser://intranet.example/a",
                UrlRestriction.rewriteUrlAndCheckAllowed("ctxmobilebrowser://intranet.example/a", false, context).first);
    }
}
