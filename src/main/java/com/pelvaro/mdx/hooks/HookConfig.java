package com.pelvaro.mdx.hooks;

/**
 * Switches for the interception layer. While hooksDisabled is set, the citrix.* counterparts call
 * the framework straight through and report nothing to the aspects' handlers. Read on every call,
 * so a change takes effect from the next one.
 */
public final class HookConfig {

    public static volatile boolean hooksDisabled;

    private HookConfig() {
    }
}
