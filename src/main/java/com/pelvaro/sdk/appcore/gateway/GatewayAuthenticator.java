package com.pelvaro.sdk.appcore.gateway;

import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.AuthResult2;

/**
 * Signs on to the gateway for the enrolment client. This build has no gateway sign-on: each call
 * reports that authorization is required.
 */
public class GatewayAuthenticator
{
    private GatewayAuthenticator()
    {
    }

    public static MamSdkResults authenticateToGateway(String gatewayUrl, String authDomain, String storeUrl, String gatewayAuthToken)
    {
        return notSignedOn(gatewayAuthToken);
    }

    public static MamSdkResults updateVpnConfiguration(String gatewayUrl, String aaacCookie)
    {
        return notSignedOn(null);
    }

    /**
     * @return a token for the challenge, or null when none can be had
     */
    public static String getAuthToken(String serviceUrl, String storeUrl, String authChallenge)
    {
        return null;
    }

    private static MamSdkResults notSignedOn(String gatewayAuthToken)
    {
        MamSdkResults results = new MamSdkResults();
        results.gatewayAuthToken = gatewayAuthToken;
        results.mamSdkException = new MamSdkException(AuthResult2.ERROR_AUTHORIZATION_REQUIRED.toString());
        return results;
    }
}
