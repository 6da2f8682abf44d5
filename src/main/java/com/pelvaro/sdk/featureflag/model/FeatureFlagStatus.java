package com.pelvaro.sdk.featureflag.model;

/**
 * State of one feature flag for this device.
 */
public enum FeatureFlagStatus {
    ENABLED,
    DISABLED,
    /** No flags stored yet, or none under this key. */
    NOT_AVAILABLE
}
