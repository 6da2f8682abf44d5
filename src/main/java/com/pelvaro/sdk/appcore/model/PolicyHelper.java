package com.pelvaro.sdk.appcore.model;

/**
 * Values of the network-access policies (MvpnNetworkAccess, MamSdkMvpnNetworkAccess).
 */
public class PolicyHelper {
    public enum MamSdkMvpnNetworkAccess {
        MvpnNetworkAccessUnrestricted, MvpnNetworkAccessTunneledWebSSO;

        /**
         * @return the value of that name, or Unrestricted for a null or unknown value
         */
        public static MamSdkMvpnNetworkAccess fromPolicyValue(String value) {
            for (MamSdkMvpnNetworkAccess access : values()) {
                if (access.name().equals(value)) {
                    return access;
                }
            }
            return MvpnNetworkAccessUnrestricted;
        }
    }

    private PolicyHelper() {
    }
}
