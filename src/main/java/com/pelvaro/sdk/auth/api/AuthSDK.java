package com.pelvaro.sdk.auth.api;

import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;

/**
 * Gets tokens for authentication challenges. This build has no token source: a request is
 * answered with a failure result.
 */
public class AuthSDK
{
    public interface AuthCallback
    {
        void onResult(AuthResult result);
    }

    private AuthSDK()
    {
    }

    public static void getTokenAsync(AuthRequest request, AuthCallback callback) throws AuthenticationException
    {
        if (request == null || request.getAuthChallengeHeaderString() == null)
        {
            throw new AuthenticationException("No authentication challenge to answer");
        }
        callback.onResult(new AuthResult(null, new AuthenticationException("No token source for " + request.getEndpointURL())));
    }
}
