package com.pelvaro.APIContainment.aspects;

import com.pelvaro.mdx.hooks.HookHandler;

/**
 * The aspect for sockets. Before a socket is created or connected its counterparts register the
 * endpoint argument here and report it to the installed handler, and they hand the socket's
 * streams to the handler to wrap, unless no handler is installed or HookConfig.hooksDisabled is
 * set. getInstance, getMonitor and track are the names that citrix.java.net.Socket uses for
 * aspectOf, getHandler and register.
 */
public final class NetworkAspect {

    private static final String TAG = "MDX-NetworkAspect";
    private static final NetworkAspect INSTANCE = new NetworkAspect();
    private static volatile HookHandler handler;

    private NetworkAspect() {
    }

    public static NetworkAspect aspectOf() {
        return INSTANCE;
    }

    public static NetworkAspect getInstance() {
        return aspectOf();
    }

    public static HookHandler getHandler() {
        return handler;
    }

    public static HookHandler getMonitor() {
        return getHandler();
    }

    /** Installs the handler; null removes it. */
    public static void setHandler(HookHandler hookHandler) {
        handler = hookHandler;
    }

    public static void register(Object target) {
        AspectLogger.debug(TAG, "register " + target);
    }

    public static void track(Object target) {
        register(target);
    }
}
