package com.pelvaro.APIContainment.aspects;

import com.pelvaro.mdx.hooks.HookHandler;

/**
 * The aspect for text views' action-mode callbacks (copy and paste). Its counterparts ask the installed handler before the framework call, unless
 * no handler is installed or HookConfig.hooksDisabled is set.
 */
public final class TextViewAspect {

    private static final TextViewAspect INSTANCE = new TextViewAspect();
    private static volatile HookHandler handler;

    private TextViewAspect() {
    }

    public static TextViewAspect aspectOf() {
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
