/*
 * Builds the enrolment client's arguments, either from the app or through load; every value absent
 * from the managed configuration leaves its field null. MamSdk.createClient uses the unmanaged
 * client when cemServerFQDN is empty, unless the app is already enrolled.
 */
package com.pelvaro.sdk.appcore.api;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import lombok.Getter;
import lombok.Setter;

/**
 * Arguments for the enrolment client. The app may pass them to MamSdk.getInstance; otherwise they
 * are loaded from the app's managed configuration (its application restrictions), under the same
 * names as the fields.
 */
public class MamSdkArgs
{
    public String deviceToken;
    public String cemServerFQDN;
    public GatewayConfiguration gatewayConfiguration;
    public String ldUserKey;
    public String userName;
    public String ldStoreId;

    @Getter
    @Setter
    public static class GatewayConfiguration
    {
        private String gatewayUrl;
    }

    public static MamSdkArgs load(Context context)
    {
        MamSdkArgs args = new MamSdkArgs();
        RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // When the restrictions service or its bundle is missing, load still returns arguments,
        // with every field null, rather than failing.
        Bundle values = restrictions == null ? null : restrictions.getApplicationRestrictions();
        if (values != null)
        {
            args.deviceToken = values.getString("deviceToken");
            args.cemServerFQDN = values.getString("cemServerFQDN");
            args.ldUserKey = values.getString("ldUserKey");
            args.userName = values.getString("userName");
            args.ldStoreId = values.getString("ldStoreId");
            String gatewayUrl = values.getString("gatewayUrl");
            // Without a gatewayUrl entry, gatewayConfiguration stays null rather than holding an
            // empty URL.
            if (gatewayUrl != null)
            {
                args.gatewayConfiguration = new GatewayConfiguration();
                args.gatewayConfiguration.setGatewayUrl(gatewayUrl);
            }
        }
        return args;
    }
}
