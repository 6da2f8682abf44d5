/*
 * Names the two tunnel events: tunnel start and session expiry.
 */
package com.pelvaro.mvpn.event;

public enum EventType {
    START_TUNNEL,
    SESSION_EXPIRY
}
