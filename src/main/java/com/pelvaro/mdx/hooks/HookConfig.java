package com.pelvaro.mdx.hooks;

/**
 * Switches for the interception layer. While hooksDisabled is set, the citrix.* counterparts call
 * the framework straight through and report nothing to the aspects' handlers. Read on every call,
 * so a change takes effect from the next one.
 */
public final class HookConfig {

    public static volatile boolean hooksDisabled;

    /** The app's context (an android.content.Context), set when the app is created. */
    public static volatile Object appContext;

    /** The management app's package: intents to it pass the open-in checks. */
    public static String managedAppPackage = "com.zenprise";

    private HookConfig() {
    }
}
