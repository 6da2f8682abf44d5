/*
 * Checks how ConfigParser, built from UTF-8 bytes, treats configuration text. The tests expect
 * comment lines, blank lines and CRLF endings to be tolerated, and the gateway line to decide both
 * parseVpnConfig and matchesBaseUrl. Text with no gateway line, HTML included, should give no
 * config and match no URL.
 */
package com.pelvaro.sdk.appcore.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConfigParserTest {

    private static ConfigParser parser(String text) {
        return new ConfigParser(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void gatewayMatchesOnSchemeHostAndPort() {
        ConfigParser parser = parser("# VPN\n\ngateway = https://GW.example.com\r\nsplit=off\n");
        // The host matches regardless of case against GW.example.com, and https without a port
        // equals explicit port 443. A different port, scheme or host does not match.
        assertTrue(parser.matchesBaseUrl("https://gw.example.com"));
        assertTrue(parser.matchesBaseUrl("https://gw.example.com:443"));
        assertFalse(parser.matchesBaseUrl("https://gw.example.com:8443"));
        assertFalse(parser.matchesBaseUrl("http://gw.example.com"));
        assertFalse(parser.matchesBaseUrl("https://other.example.com"));
        assertNotNull(parser.parseVpnConfig());
    }

    @Test
    public void textThatIsNoConfigurationGivesNone() {
        ConfigParser notConfig = parser("<html>sign on</html>");
        assertNull(notConfig.parseVpnConfig());
        assertFalse(notConfig.matchesBaseUrl("https://gw.example.com"));
        ConfigParser noGateway = parser("split=off");
        assertNull(noGateway.parseVpnConfig());
        assertFalse(noGateway.matchesBaseUrl("https://gw.example.com"));
    }
}
