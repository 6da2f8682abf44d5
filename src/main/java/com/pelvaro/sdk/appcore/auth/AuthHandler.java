/*
 * Declares the four steps an authentication backend performs on a gateway session, each returning
 * its outcome as an AuthResult2 and allowed to throw IOException.
 */
package com.pelvaro.sdk.appcore.auth;

import com.pelvaro.sdk.appcore.model.AuthResult2;
import com.pelvaro.sdk.appcore.session.AuthSession;

import java.io.IOException;

public interface AuthHandler {

    AuthResult2 prepare(AuthSession session) throws IOException;

    AuthResult2 login(AuthSession session) throws IOException;
    AuthResult2 fetchConfig(AuthSession session) throws IOException;
    AuthResult2 setClient(AuthSession session) throws IOException;

}
