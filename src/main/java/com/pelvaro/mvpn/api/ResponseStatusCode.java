package com.pelvaro.mvpn.api;

/**
 * Result of a tunnel start, sent to the caller's Messenger in Message.what (its value).
 */
public enum ResponseStatusCode {
    START_TUNNEL_SUCCESS(0),
    START_TUNNEL_FAILED(1),
    TUNNEL_ALREADY_RUNNING(2),
    SESSION_EXPIRED(3),
    FOUND_LEGACY_MODE(4),
    FOUND_NON_WEBSSO_MODE(5),
    FOUND_NON_MANAGED_APP(6),
    NO_NETWORK_CONNECTION(7);

    private final int value;

    ResponseStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The code with that value, or null. */
    public static ResponseStatusCode fromId(int id) {
        for (ResponseStatusCode code : values()) {
            if (code.value == id) {
                return code;
            }
        }
        return null;
    }
}
