package com.pelvaro.mvpn.event;

/**
 * Base type of the tunnel event handlers.
 */
public abstract class EventHandler {
}
