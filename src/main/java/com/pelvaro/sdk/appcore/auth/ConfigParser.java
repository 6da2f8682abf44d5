package com.pelvaro.sdk.appcore.auth;

import citrix.java.net.URL;

import com.pelvaro.sdk.appcore.model.VpnConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reads the gateway's VPN configuration, the answer to /cfg: UTF-8 text of "name=value" lines
 * (blank lines and lines starting with '#' are skipped). The "gateway" entry names the URL of the
 * gateway the configuration belongs to, e.g. "gateway=https://gw.example.com".
 */
public class ConfigParser {

    /** The entries, or null when the text is not a configuration. */
    private final Map<String, String> entries;

    public ConfigParser(byte[] configData) {
        entries = parse(new String(configData, StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> entries = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int separator = line.indexOf('=');
            if (separator <= 0) {
                return null;
            }
            entries.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        return entries;
    }

    /**
     * @return true when the configuration's gateway has baseUrl's scheme, host (in any case) and
     * port (443 for https and 80 for http when none is given)
     */
    public boolean matchesBaseUrl(String baseUrl) {
        String gateway = entries == null ? null : entries.get("gateway");
        if (gateway == null) {
            return false;
        }
        try {
            URI expected = URI.create(baseUrl);
            URI actual = URI.create(gateway);
            return expected.getScheme() != null && expected.getHost() != null
                    && expected.getScheme().equalsIgnoreCase(actual.getScheme())
                    && expected.getHost().toLowerCase(Locale.ENGLISH).equals(actual.getHost() == null ? null : actual.getHost().toLowerCase(Locale.ENGLISH))
                    && port(expected) == port(actual);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static int port(URI uri) {
        return uri.getPort() != -1 ? uri.getPort() : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }

    /**
     * @return the VPN configuration, or null when the text is not a configuration or names no
     * gateway
     */
    public VpnConfig parseVpnConfig() {
        if (entries == null || entries.get("gateway") == null) {
            return null;
        }
        return new VpnConfig();
    }

    /**
     * Fetches baseUrl's /cfg without cookies.
     *
     * @return its configuration, or null when the gateway answers other than 200, or with a
     * configuration that is not its own or not one
     */
    public static VpnConfig fetch(String baseUrl) throws IOException {
        HttpsURLConnection connection = ConnectionFactory.createConnection(URL.createObject(baseUrl + "/cfg"));
        try {
            citrix.javax.net.ssl.HttpsURLConnection.connect(connection);
            if (citrix.javax.net.ssl.HttpsURLConnection.getResponseCode(connection) != HttpsURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream stream = citrix.java.net.URLConnection.getInputStream(connection)) {
                byte[] block = new byte[8192];
                for (int read = stream.read(block); read != -1; read = stream.read(block)) {
                    buffer.write(block, 0, read);
                }
            }
            ConfigParser parser = new ConfigParser(buffer.toByteArray());
            return parser.matchesBaseUrl(baseUrl) ? parser.parseVpnConfig() : null;
        } finally {
            citrix.javax.net.ssl.HttpsURLConnection.disconnect(connection);
        }
    }
}
