package com.pelvaro.sdk.appcore.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which hosts go through the tunnel: a host under an excluded domain never does; otherwise a host
 * does when no included domains are given or it is under one of them. A domain matches the host
 * itself and its subdomains.
 */
public class SplitTunnelRules {
    private final List<String> includedDomains;
    private final List<String> excludedDomains;

    public SplitTunnelRules(List<String> includedDomains, List<String> excludedDomains) {
        this.includedDomains = includedDomains == null ? new ArrayList<>() : includedDomains;
        this.excludedDomains = excludedDomains == null ? new ArrayList<>() : excludedDomains;
    }

    public boolean shouldTunnel(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return false;
        }
        String host = hostname.toLowerCase(Locale.US);
        if (matchesAny(host, excludedDomains)) {
            return false;
        }
        return includedDomains.isEmpty() || matchesAny(host, includedDomains);
    }

    private static boolean matchesAny(String host, List<String> domains) {
        for (String domain : domains) {
            if (domain == null || domain.isEmpty()) {
                continue;
            }
            String suffix = domain.toLowerCase(Locale.US);
            if (suffix.startsWith("*.")) {
                suffix = suffix.substring(1);
            }
            if (host.equals(suffix) || host.endsWith(suffix.startsWith(".") ? suffix : "." + suffix)) {
                return true;
            }
        }
        return false;
    }
}
