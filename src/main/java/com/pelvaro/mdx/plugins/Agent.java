package com.pelvaro.mdx.plugins;

import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * Which agent manages the app.
 */
public final class Agent {

    /** MdxWorx.getManagingAgent's value for Intune. */
    private static final int AGENT_INTUNE = 3;

    private Agent() {
    }

    public static boolean isManagedByIntune() {
        return MdxWorx.getManagingAgent() == AGENT_INTUNE;
    }
}
