package com.pelvaro.nsg.auth;

import com.pelvaro.nsg.auth.config.VpnConfig;

/**
 * The outcome of a gateway sign-on: its status and message, and on success the session cookie
 * (in Cookie-header form), the gateway's URL and its VPN configuration.
 */
public class AuthResult2 {

    public enum ResultCode {
        SUCCESS,
        ERROR_NULL_ARGS,
        ERROR_MISSING_GATEWAY_FQDN,
        ERROR_USER_CANCELLED,
        ERROR_GATEWAY_UNREACHABLE,
        ERROR_ACCESS_DENIED,
        ERROR_AUTH_METHOD_NOT_SUPPORTED,
        ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED,
        ERROR_MISSING_CREDENTIALS,
        ERROR_INVALID_CREDENTIALS,
        ERROR_RESPONSE_MISSING_SESSION_COOKIE,
        ERROR_SESSION_LIMIT_REACHED,
        ERROR_LICENSE_EXCEEDED,
        ERROR_BAD_VPN_CONFIG,
        ERROR_GENERIC
    }

    public final ResultCode status;
    public final String message;
    public final Throwable error;
    public String sessionCookie;
    public String gatewayUrl;
    public VpnConfig vpnConfig;

    /** A success. */
    public AuthResult2() {
        this(ResultCode.SUCCESS, null, null);
    }

    public AuthResult2(ResultCode status, String message) {
        this(status, message, null);
    }

    public AuthResult2(ResultCode status, String message, Throwable error) {
        this.status = status;
        this.message = message;
        this.error = error;
    }

    @Override
    public String toString() {
        return status + (message != null ? ": " + message : "");
    }
}
