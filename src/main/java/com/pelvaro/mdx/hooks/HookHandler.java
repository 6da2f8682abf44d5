package com.pelvaro.mdx.hooks;

import android.view.ActionMode;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the aspects report to: the management side installs one through an aspect's setHandler.
 * A hook that answers null or a result with proceed set lets the framework call go ahead; a result
 * with proceed false replaces the call, and its returnValue is handed back. Each default lets the
 * call go ahead unchanged, so a handler overrides only the hooks it cares about.
 */
public interface HookHandler {

    final class HookResult {
        public final boolean proceed;
        public final Object returnValue;

        public HookResult(boolean proceed, Object returnValue) {
            this.proceed = proceed;
            this.returnValue = returnValue;
        }
    }

    default HookResult onFeatureAccess(String feature, Object argument) {
        return null;
    }

    default HookResult onGetCustomInsertionActionModeCallback(Object textView) {
        return null;
    }

    default HookResult onGetCustomSelectionActionModeCallback(Object textView) {
        return null;
    }

    default HookResult onSetCustomInsertionActionModeCallback(Object textView, ActionMode.Callback callback) {
        return null;
    }

    default HookResult onSetCustomSelectionActionModeCallback(Object textView, ActionMode.Callback callback) {
        return null;
    }

    /** Returns the request builder to build from. */
    default Object setUserAgent(Object requestBuilder) {
        return requestBuilder;
    }

    /** A socket is about to be created for this endpoint argument. */
    default void onSocketCreate(Object target) {
    }

    /** A socket is about to be created or connected; target is the endpoint argument. */
    default void register(Object target) {
    }

    default InputStream wrapInput(Object socket, InputStream in) {
        return in;
    }

    default OutputStream wrapOutput(Object socket, OutputStream out) {
        return out;
    }
}
