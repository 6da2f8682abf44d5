package com.pelvaro.APIContainment.aspects;

import com.pelvaro.mdx.hooks.HookHandler;

/**
 * The aspect for device features such as location. Its counterparts ask the installed handler before the framework call, unless
 * no handler is installed or HookConfig.hooksDisabled is set.
 */
public final class HalAspect {

    private static final HalAspect INSTANCE = new HalAspect();
    private static volatile HookHandler handler;

    private HalAspect() {
    }

    public static HalAspect aspectOf() {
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
