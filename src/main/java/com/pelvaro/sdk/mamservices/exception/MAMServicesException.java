package com.pelvaro.sdk.mamservices.exception;

import java.net.URL;

/**
 * A failure of a call to the enrolment service. When the service asks for authentication it
 * carries the challenge, the store and the service URL to get a token for.
 */
public class MAMServicesException extends RuntimeException
{
    private String authChallengeHeaderString;
    private URL storeUrl;
    private String serviceUrl;

    public MAMServicesException(String message)
    {
        super(message);
    }

    public MAMServicesException(Throwable cause)
    {
        super(cause);
    }

    public MAMServicesException(String authChallengeHeaderString, URL storeUrl, String serviceUrl)
    {
        super("Authentication required");
        this.authChallengeHeaderString = authChallengeHeaderString;
        this.storeUrl = storeUrl;
        this.serviceUrl = serviceUrl;
    }

    public String getAuthChallengeHeaderString()
    {
        return authChallengeHeaderString;
    }

    public URL getStoreUrl()
    {
        return storeUrl;
    }

    public String getServiceUrl()
    {
        return serviceUrl;
    }
}
