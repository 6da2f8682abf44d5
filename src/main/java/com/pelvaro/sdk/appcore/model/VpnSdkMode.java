package com.pelvaro.sdk.appcore.model;

/**
 * Which network stack the micro-VPN works with.
 */
public enum VpnSdkMode
{
    ANDROID_NATIVE, APACHE_HTTP
}
