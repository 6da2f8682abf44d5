package com.pelvaro.sdk.featureflag.model;

import java.util.Collections;
import java.util.Set;

/**
 * The keys of the flags the SDK itself reads; their evaluations are reported back to the flag
 * service. The SDK reads no flag of its own yet, so the set is empty.
 */
public class FeatureFlagConstants {

    private FeatureFlagConstants() {
    }

    public static Set<String> getFeatureFlagsSet() {
        return Collections.emptySet();
    }
}
