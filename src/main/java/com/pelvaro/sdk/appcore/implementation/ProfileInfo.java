/*
 * Pairs a management mode with the admin package it came from. Only the mode can be read back.
 */
package com.pelvaro.sdk.appcore.implementation;

public class ProfileInfo {

    private ManagementMode profileType;
    private String packageName;

    public ProfileInfo(ManagementMode profileType, String packageName) {
        this.profileType = profileType;
        this.packageName = packageName;
    }

    public ManagementMode getProfileType() { return profileType; }

}
