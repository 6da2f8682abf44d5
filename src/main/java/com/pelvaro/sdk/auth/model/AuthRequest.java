package com.pelvaro.sdk.auth.model;

import lombok.Builder;
import lombok.Getter;

/**
 * A request for a token that answers a service's authentication challenge.
 */
@Builder
@Getter
public class AuthRequest
{
    public enum RequestType
    {
        GET, POST
    }

    private final String authChallengeHeaderString;
    private final String storeURLString;
    private final String endpointURL;
    private final RequestType requestType;
    private final String userID;
}
