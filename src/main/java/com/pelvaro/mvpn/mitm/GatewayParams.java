/*
 * Keeps one process-wide record of the gateway session: the gateway URI, its host name and
 * resolved IP address, the session cookie, a value stored as the session id, and a flag that marks
 * a re-login in progress. initialize replaces the whole record at once. onCookieExpired compares a
 * newly seen cookie with the stored one and dispatches one session-expiry event. It then sets the
 * flag, so later reports are ignored until something calls setLoginInProgress(false).
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.event.EventDispatcher;
import com.pelvaro.mvpn.event.EventType;
import com.pelvaro.mvpn.event.SessionEvent;
import com.pelvaro.sdk.appcore.model.TunnelState;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

public class GatewayParams {
    private static final MitmLogger log = MitmLogger.getInstance();
    /**
     * Null until initialize first runs, so callers of getInstance must handle null.
     */
    private static GatewayParams instance = null;
    private String hostAddress;
    private String host;
    private URI gatewayUri;
    private String sessionCookie;
    private String sessionId;
    private boolean loginInProgress;

    /**
     * The host is resolved with a blocking DNS lookup on the calling thread, so an unresolvable
     * name throws UnknownHostException and no record is built. The third argument is stored as the
     * session id.
     */
    private GatewayParams(URI uri, String cookie, String userAgent) throws UnknownHostException {
        String hostIP = InetAddress.getByName(uri.getHost()).getHostAddress();
        this.setHostAddress(hostIP);
        this.setHost(uri.getHost());
        this.setGatewayUri(uri);
        this.setSessionCookie(cookie);
        this.setSessionId(userAgent);
        this.setLoginInProgress(false);
    }

    private void setGatewayUri(URI gatewayUri) {
        this.gatewayUri = gatewayUri;
    }

    public static synchronized void initialize(URI uri, String cookie, String userAgent) throws UnknownHostException {
        // Each call builds a fresh record, which resets the login flag to false. If resolution
        // fails, the previous instance stays in place.
        instance = new GatewayParams(uri, cookie, userAgent);
    }

    public static GatewayParams getInstance() {
        return instance;
    }

    private void setSessionCookie(String sessionCookie) {
        this.sessionCookie = sessionCookie;
    }

    private void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    private void setHost(String host) {
        this.host = host;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public URI getGatewayUri() {
        return this.gatewayUri;
    }

    public synchronized void onCookieExpired(String cookie, Context context ) {
        // A report is ignored while a login is underway or when the cookie does not count as
        // expired, meaning it is empty or equal to the stored one. The method is synchronized on
        // this record, so concurrent reports run one at a time and see the flag.
        if (loginInProgress || !isCookieExpired(cookie)) {
            log.warningMasked("MITMv2-GtwyParams", "Ignore cookie expired, login already in progress = ",
                     loginInProgress + ", new cookie = " + cookie + ", current cookie = " + sessionCookie);
        } else {
            log.debugMasked("MITMv2-GtwyParams", "Session Expired. Sending message back to handler.", null);
            // The flag is set before dispatching, so a second report arriving during the re-login
            // takes the ignore branch.
            setLoginInProgress(true);
            // Builds a snapshot of the proxy state for the event, using the current time in
            // milliseconds as its id.
            TunnelState tunnelState = TunnelState.builder().id(System.currentTimeMillis())
                    .proxyId(ProxyServer.getUserAgent()).proxyPort(ProxyServer.getPort()).
                    mitmSocketListening(!ProxyServer.isClosed()).nsgCookieExpired(true).build();
            EventDispatcher.dispatchEvent2(EventType.SESSION_EXPIRY, new SessionEvent(context, tunnelState, ResponseStatusCode.SESSION_EXPIRED ));
        }
    }

    public void setLoginInProgress(boolean loginStatus) {
        loginInProgress = loginStatus;
    }

    public boolean isCookieExpired(String newCookie) {
        // Returns true only for a non-empty cookie that differs from the stored one. For example,
        // stored "a=1;" with new "a=2;" gives true, while a new "" gives false.
        boolean result = false;
        if (!TextUtils.isEmpty(newCookie)) {
            result = !sessionCookie.equals(newCookie);
        }

        log.debugMasked("MITMv2-GtwyParams", "Is session cookie expired? " + result, null);
        return result;
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    public String getHost() {
        return host;
    }
}
