/*
 * Forwards init with thiz as the context. A null km, tm or random makes the platform use its
 * default managers or randomness source, and init must run before the context hands out factories.
 */
package citrix.javax.net.ssl;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import citrix.InterceptMethod;

/**
 * Static counterparts of {@link javax.net.ssl.SSLContext}; thiz must be one.
 */
public class SSLContext {

    @InterceptMethod
    public static void init(Object thiz, KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        ((javax.net.ssl.SSLContext) thiz).init(km, tm, random);
    }
}
