/*
 * Validates an AuthRequest, maps it to the sign-in library's TokenRequestParams and asks
 * TokenProviderService for a token asynchronously. The library's Result arrives on its callback,
 * is turned into an AuthResult by toAuthResult and handed to the caller's AuthCallback. Input
 * faults are thrown at once; failures the library reports reach the caller only through the
 * callback.
 */
package com.pelvaro.sdk.auth.api;

import com.pelvaro.authmanagerlite.TokenProviderService;
import com.pelvaro.authmanagerlite.data.Result;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.RequestType;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Gets tokens for authentication challenges from the sign-in library (authmanagerlite), which
 * the MAM SDK started: the token from its local store, or from the store's token service.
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

    /**
     * Without a challenge the library finds the endpoint's own (stored, or asked of the endpoint).
     *
     * @throws AuthenticationException when the request names no store or no valid endpoint
     */
    public static void getTokenAsync(AuthRequest request, AuthCallback callback) throws AuthenticationException
    {
        if (request == null || request.getStoreURLString() == null || request.getEndpointURL() == null)
        {
            throw new AuthenticationException("No store or endpoint to get a token for");
        }
        try
        {
            // Any request type other than POST, including none, is sent as GET, and a missing user
            // id goes in as an empty string.
            TokenRequestParams params = new TokenRequestParams(new URL(request.getEndpointURL()),
                    request.getRequestType() == AuthRequest.RequestType.POST ? RequestType.POST : RequestType.GET,
                    request.getStoreURLString(), null, request.getAuthChallengeHeaderString(),
                    request.getUserID() == null ? "" : request.getUserID(), null, false, true);
            TokenProviderService.getTokenForRequestAsync(params, result -> callback.onResult(toAuthResult(result)));
        }
        catch (MalformedURLException | URISyntaxException e)
        {
            // Either fault raised while building the parameters, for example from an endpoint of
            // "not a url", is rethrown before any token request starts.
            throw new AuthenticationException("Bad endpoint " + request.getEndpointURL() + ": " + e.getMessage());
        }
    }

    private static AuthResult toAuthResult(Result<RequestTokenResponse> result)
    {
        if (result instanceof Result.Success)
        {
            return new AuthResult(((Result.Success<RequestTokenResponse>) result).getData().getToken(), null);
        }
        // Each non-success kind yields its throwable; a kind not listed here yields null.
        Throwable cause = result instanceof Result.Failure ? ((Result.Failure<?>) result).getThrowable()
                : result instanceof Result.Cancelled ? ((Result.Cancelled<?>) result).getThrowable()
                : result instanceof Result.CancelledAppInBackground ? ((Result.CancelledAppInBackground<?>) result).getThrowable()
                : null;
        // A cause that is not an Exception, or none at all, is wrapped, so a non-success result
        // always carries an exception; for example a Cancelled result with no throwable gives "No
        // token: " plus the result's text.
        return new AuthResult(null, cause instanceof Exception ? (Exception) cause
                : new AuthenticationException("No token: " + (cause != null ? cause : result)));
    }
}
