package com.pelvaro.APIContainment.aspects;

import com.pelvaro.mdx.hooks.HookHandler;

/**
 * The aspect for requests that get the secure browser's user agent. Its counterparts ask the installed handler before the framework call, unless
 * no handler is installed or HookConfig.hooksDisabled is set.
 */
public final class SecureBrowseAspect {

    private static final SecureBrowseAspect INSTANCE = new SecureBrowseAspect();
    private static volatile HookHandler handler;

    private SecureBrowseAspect() {
    }

    public static SecureBrowseAspect aspectOf() {
        return INSTANCE;
    }

    public static HookHandler getHandler() {
        return handler;
    }

    /** Installs the handler; null removes it. */
    public static void setHandler(HookHandler hookHandler) {
        handler = hookHandler;
    }
}
