package com.pelvaro.sdk.appcore.implementation;

/**
 * This enum lists the different management modes used to determine which profile is currently active.
 */
public enum ManagementMode {
    /**
     * Returned when there is no policy manager or no active admin.
     */
    PERSONAL,
    WORK,
    DEVICE_OWNER,
    DEDICATED_DEVICE,
    LEGACY_DEVICE_ADMIN;
}
