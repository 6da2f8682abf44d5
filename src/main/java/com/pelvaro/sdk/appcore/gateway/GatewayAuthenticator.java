package com.pelvaro.sdk.appcore.gateway;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.auth.AuthHandler;
import com.pelvaro.sdk.appcore.auth.AuthHttpHandler;
import com.pelvaro.sdk.appcore.auth.GatewayProbe;
import com.pelvaro.sdk.appcore.auth.NgsAuthHandler;
import com.pelvaro.sdk.appcore.client.CemTunnelConfiguration;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.AuthConfig;
import com.pelvaro.sdk.appcore.model.AuthResult2;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.session.AuthSession;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * Signs on to the gateway for the enrolment client, blocking (the client calls it on its
 * executor): the gateway's kind is probed, then its auth handler prepares, logs in (with the
 * gateway token, getting one when the gateway asks for it), sets the client and fetches the VPN
 * configuration. On success the session cookie and gateway go into the stored tunnel
 * configuration; otherwise the results carry the AuthResult2 outcome as the exception's message.
 */
public class GatewayAuthenticator
{
    private static final Logger logger = Logger.getLogger("GatewayAuthenticator");

    private GatewayAuthenticator()
    {
    }

    /**
     * @param gatewayAuthToken the token of an earlier sign-on, or null
     * @return the results, with the token used (or the one passed in) and, on success, the cookie
     */
    public static MamSdkResults authenticateToGateway(String gatewayUrl, String authDomain, String storeUrl, String gatewayAuthToken)
    {
        logger.enter("authenticateToGateway", gatewayUrl);
        MamSdkResults results = new MamSdkResults();
        results.gatewayAuthToken = gatewayAuthToken;
        AuthSession session = new AuthSession();
        AuthResult2 outcome;
        try
        {
            GatewayProbe.GatewayType type = GatewayProbe.probe(gatewayUrl);
            AuthConfig config = new AuthConfig();
            config.setBaseUrl(gatewayUrl);
            config.setDomain(authDomain);
            config.setToken(gatewayAuthToken);
            AuthHandler handler = handlerFor(type, config);
            outcome = handler == null ? AuthResult2.ERROR_GATEWAY_UNREACHABLE : handler.prepare(session);
            if (outcome == AuthResult2.SUCCESS && !session.isLoggedIn())
            {
                outcome = handler.login(session);
                boolean tokenMissing = outcome == AuthResult2.ERROR_MISSING_CREDENTIALS && session.usesBearerToken()
                        && TextUtils.isEmpty(config.getToken());
                if (outcome == AuthResult2.ERROR_AUTHORIZATION_REQUIRED || tokenMissing)
                {
                    String serviceUrl = session.getRedirectUrl() != null ? session.getRedirectUrl().toString() : gatewayUrl;
                    String token = getAuthToken(serviceUrl, storeUrl, session.getAuthHeader());
                    if (token != null)
                    {
                        config.setToken(token);
                        results.gatewayAuthToken = token;
                        handler = handlerFor(type, config);
                        outcome = handler.login(session);
                    }
                }
            }
            if (outcome == AuthResult2.SUCCESS)
            {
                outcome = completeSession(handler, session);
            }
        }
        catch (IOException e)
        {
            logger.error("authenticateToGateway: gateway not reached", e);
            outcome = AuthResult2.ERROR_GATEWAY_UNREACHABLE;
        }
        return finish(results, gatewayUrl, session, outcome);
    }

    /**
     * Takes up the session whose cookie another party (the enrolment service's sign-on to an
     * on-premises gateway) obtained: the client is set and the VPN configuration fetched with it.
     */
    public static MamSdkResults updateVpnConfiguration(String gatewayUrl, String aaacCookie)
    {
        logger.enter("updateVpnConfiguration", gatewayUrl);
        MamSdkResults results = new MamSdkResults();
        AuthSession session = new AuthSession();
        session.storeCookies(Collections.singletonList("NSC_AAAC=" + aaacCookie));
        AuthResult2 outcome;
        try
        {
            AuthConfig config = new AuthConfig();
            config.setBaseUrl(gatewayUrl);
            AuthHandler handler = handlerFor(GatewayProbe.probe(gatewayUrl), config);
            outcome = handler == null ? AuthResult2.ERROR_GATEWAY_UNREACHABLE : completeSession(handler, session);
        }
        catch (IOException e)
        {
            logger.error("updateVpnConfiguration: gateway not reached", e);
            outcome = AuthResult2.ERROR_GATEWAY_UNREACHABLE;
        }
        return finish(results, gatewayUrl, session, outcome);
    }

    /**
     * Waits for the SDK's token source.
     *
     * @return a token for the challenge, or null when none can be had
     */
    public static String getAuthToken(String serviceUrl, String storeUrl, String authChallenge)
    {
        AuthRequest request = AuthRequest.builder()
                .authChallengeHeaderString(authChallenge)
                .storeURLString(storeUrl)
                .endpointURL(serviceUrl)
                .requestType(AuthRequest.RequestType.GET)
                .userID("")
                .build();
        String[] token = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        try
        {
            AuthSDK.getTokenAsync(request, result -> {
                if (result != null && result.getToken() != null)
                {
                    token[0] = result.getToken().toString();
                }
                done.countDown();
            });
            done.await();
        }
        catch (AuthenticationException e)
        {
            logger.warning("getAuthToken: no token", e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return token[0];
    }

    private static AuthHandler handlerFor(GatewayProbe.GatewayType type, AuthConfig config)
    {
        switch (type)
        {
            case NSG:
                return new AuthHttpHandler(config);
            case NGS:
                return new NgsAuthHandler(config);
            default:
                return null;
        }
    }

    private static AuthResult2 completeSession(AuthHandler handler, AuthSession session) throws IOException
    {
        AuthResult2 outcome = handler.setClient(session);
        return outcome == AuthResult2.SUCCESS ? handler.fetchConfig(session) : outcome;
    }

    private static MamSdkResults finish(MamSdkResults results, String gatewayUrl, AuthSession session, AuthResult2 outcome)
    {
        if (outcome != AuthResult2.SUCCESS)
        {
            logger.error("Gateway sign-on failed: " + outcome);
            results.mamSdkException = new MamSdkException(outcome.toString());
            return results;
        }
        results.aaacCookie = session.getCookie("NSC_AAAC");
        Context context = MamSdk.getAppContext();
        CemTunnelConfiguration configuration = CemTunnelConfiguration.load(context);
        configuration.signedOn(gatewayUrl, results.aaacCookie, session.getVpnConfig().getUserAgent());
        SecureStorageAPI.getInstance().putJsonObject(context, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, configuration, 0);
        logger.exit("Gateway sign-on", gatewayUrl);
        return results;
    }
}
