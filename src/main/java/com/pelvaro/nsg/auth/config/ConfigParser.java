package com.pelvaro.nsg.auth.config;

/**
 * Reads the /cfg answer of the gateway at url with the SDK's ConfigParser.
 */
public class ConfigParser {

    private final com.pelvaro.sdk.appcore.auth.ConfigParser parser;

    /**
     * @throws IllegalArgumentException when the answer is not the configuration of the gateway at url
     */
    public ConfigParser(byte[] configData, String url) {
        parser = new com.pelvaro.sdk.appcore.auth.ConfigParser(configData);
        if (!parser.matchesBaseUrl(url)) {
            throw new IllegalArgumentException("Not the configuration of " + url);
        }
    }

    /**
     * @return the configuration, or null when it names no gateway
     */
    public VpnConfig getVpnConfig() {
        return parser.parseVpnConfig() == null ? null : new VpnConfig();
    }
}
