/*
 * Checks how WebAddress parses typed text: it trims and lowercases the host, adds http and a /
 * path when they are missing, keeps the scheme, user info, port, path, query and fragment, and
 * marks text that is not an address as invalid; sanitizeUrl returns either the full form or the
 * text unchanged.
 */
package com.pelvaro.browser.bookmark;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebAddressTest {

    @Test
    public void typedAddressGetsSchemeAndPath() {
        WebAddress address = new WebAddress("  WWW.Example.com ");
        assertEquals(WebAddress.STATE_VALID, address.getState());
        assertEquals("www.example.com", address.getHost());
        assertEquals("/", address.getPath());
        assertEquals("http://www.example.com/", address.toString());
    }

    @Test
    public void schemePortUserAndQueryAreKept() {
        // toString lowercases the scheme but keeps the space in the path. setPath replaces
        // everything after the port, query and fragment included.
        WebAddress address = new WebAddress("HTTPS://user:pw@intranet.corp:8443/a b?q=1#top");
        assertEquals("intranet.corp", address.getHost());
        assertEquals("/a b?q=1#top", address.getPath());
        assertEquals("https://user:pw@intranet.corp:8443/a b?q=1#top", address.toString());
        address.setPath("/a%20b?q=1#top");
        assertEquals("https://user:pw@intranet.corp:8443/a%20b?q=1#top", address.toString());
    }

    @Test
    public void textThatIsNoAddressIsInvalid() {
        assertEquals(WebAddress.STATE_INVALID, new WebAddress("what is the weather").getState());
        // A non-numeric port makes the text invalid, and null gives STATE_INVALID rather than an
        // exception. A scheme followed by no host still parses, but with an empty host.
        assertEquals(WebAddress.STATE_INVALID, new WebAddress("host:port").getState());
        assertEquals(WebAddress.STATE_INVALID, new WebAddress(null).getState());
        assertEquals("", new WebAddress("http:///path").getHost());
    }

    @Test
    public void sanitizeGivesTheFullFormOrTheTextUnchanged() {
        assertEquals("http://example.com/", WebAddress.sanitizeUrl("example.com"));
        assertEquals("https://example.com/x", WebAddress.sanitizeUrl("https://EXAMPLE.com/x"));
        // Text that is not a valid address, and an about: URL, come back exactly as given.
        assertEquals("what is this", WebAddress.sanitizeUrl("what is this"));
        assertEquals("about:blank", WebAddress.sanitizeUrl("about:blank"));
    }
}
