package com.pelvaro.mvpn.proxybuild;

/**
 * Whether the proxy lets a client in before checking it and checks the User-Agent of the
 * decrypted request instead (for clients that cannot name the proxy id on a CONNECT). No policy
 * turns it on in this build, so clients are checked on their first request.
 */
public class UserAgentPolicy {

    private UserAgentPolicy() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
