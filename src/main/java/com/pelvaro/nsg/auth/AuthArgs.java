package com.pelvaro.nsg.auth;

import javax.net.ssl.TrustManager;

/**
 * What a gateway sign-on needs: the gateway's URL, the user's credentials or OAuth token, and
 * whether the gateway's certificate is verified (when not, trustManagers decide).
 */
public class AuthArgs {
    public String url;
    public String username;
    public char[] password;
    public char[] password2;
    public char[] oauthToken;
    public boolean verifyServer = true;
    public TrustManager[] trustManagers = NsgAuthTask.getTrustManagers();
}
