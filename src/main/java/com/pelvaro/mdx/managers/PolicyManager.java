package com.pelvaro.mdx.managers;

import android.content.Context;

import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * The managed policies as the interception layer reads them: the app's current MDX policies.
 */
public final class PolicyManager {

    private PolicyManager() {
    }

    /**
     * @return the policy's value, or null when it is not set or no app context is known yet
     */
    public static String getPolicy(String policyName) {
        Context context = HookConfig.appContext != null ? (Context) HookConfig.appContext : MamSdk.getAppContext();
        return context == null ? null : MdxWorx.getPolicyValue(context, policyName);
    }

    /**
     * @return valueIfUnset when the policy is not set, valueIfInvalid when it is neither "true" nor
     * "false" (any case), else its value
     */
    public static boolean getBooleanPolicy(String policyName, boolean valueIfUnset, boolean valueIfInvalid) {
        String value = getPolicy(policyName);
        if (value == null) {
            return valueIfUnset;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        return valueIfInvalid;
    }
}
