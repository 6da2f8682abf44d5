/*
 * Formats and masks proxy log output, and builds a per-request record of the traffic. One instance
 * is created eagerly and reads the debug flag once. That single value decides whether requests are
 * logged, whether responses are logged, and whether sensitive values, header values and raw stream
 * content are shown. The *Masked methods write straight to HelperLogger, with the sensitive part
 * replaced by asterisks. The gateway and client builders append framed text blocks to the
 * HttpRequest2's request or response log, and logRequestBody and logResponseBody later write those
 * logs at debug level.
 */
package com.pelvaro.mvpn.mitm;

import static citrix.javax.net.ssl.HttpsURLConnection.getHeaderField;
import static citrix.javax.net.ssl.HttpsURLConnection.getHeaderFields;
import static citrix.javax.net.ssl.HttpsURLConnection.getRequestMethod;
import static citrix.javax.net.ssl.HttpsURLConnection.getRequestProperties;
import static citrix.javax.net.ssl.HttpsURLConnection.getRequestProperty;
import static citrix.javax.net.ssl.HttpsURLConnection.getResponseCode;
import static citrix.javax.net.ssl.HttpsURLConnection.getResponseMessage;
import static citrix.javax.net.ssl.HttpsURLConnection.getURL;

import citrix.java.net.URL;

import com.pelvaro.mvpn.helper.HelperLogger;
import com.pelvaro.mvpn.request.HttpRequest2;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Logger for the MITM proxy traffic.
 * Sensitive values are masked unless showing them is enabled.
 * Singleton, only 1 instance in memory at a time.
 */
public class MitmLogger {
    private static final String TAG = "MITMv2-MitmLogger";
    /**
     * Calls getInstance during class initialization, so the singleton already exists before any
     * caller asks for it, and the null check in getInstance then just returns it.
     */
    private static MitmLogger instance = MitmLogger.getInstance();
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z", Locale.US);
    /**
     * All three flags copy the debug setting once, when the singleton is built, so turning debug
     * on or off later does not change what this logger records or unmasks.
     */
    private final boolean logRequests = ProxyHelper.isDebugEnabled();
    private final boolean logResponses = ProxyHelper.isDebugEnabled();
    private final boolean showSensitive = ProxyHelper.isDebugEnabled();
    public static boolean loggingEnabled = false;

    private MitmLogger() {}

    public static synchronized MitmLogger getInstance() {
        if (instance == null) {
            instance = new MitmLogger();
        }
        return instance;
    }
    public String currentTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        // SimpleDateFormat holds mutable formatting state and is not thread-safe, so threads
        // handling concurrent connections share it only under this lock.
        synchronized (timestampFormat) {
            return timestampFormat.format(date);
        }
    }

    public void infoMasked(String tag, String initial, String sensitive) {
        // A null or empty sensitive part logs only the initial text; otherwise it is appended as
        // is or as five asterisks, e.g. initial "token=" with masking on gives "token=*****".
        if (sensitive != null && !sensitive.isEmpty()) {
            sensitive = !showSensitive ? "*****" : sensitive;
            HelperLogger.instance.info(tag, initial + sensitive);
        }else {
            HelperLogger.instance.info(tag, initial);
        }
    }
    /**
     * Logs at debug level, will hide sensitive parameters unless showing them is enabled.
     * @param tag
     * @param initial
     * @param sensitive
     */
    public void debugMasked(String tag, String initial, String sensitive) {
        // Same masking rule as infoMasked, but written at HelperLogger's debug5 level.
        if (sensitive != null && !sensitive.isEmpty()) {
            sensitive = !showSensitive ? "*****" : sensitive;
            HelperLogger.instance.debug5(tag, initial + sensitive);
        }else {
            HelperLogger.instance.debug5(tag, initial);
        }
    }
    /**
     * Appends only while request logging is on; the accumulated text is written out later by
     * logRequestBody.
     */
    public void logLine(HttpRequest2 request, String content) {
        if (logRequests) {
            request.appendRequestLog(content);
        }
    }
    public void logRequestBody(HttpRequest2 request) {
        if (request != null && request.getRequestLog() != null && !request.getRequestLog().isEmpty()) {
            // A null sensitive part means the whole record goes out unmasked, so any masking has
            // to happen when the lines are first appended.
            debugMasked (TAG, request.getRequestLog(), null);
        }
    }
    public void logResponseBody(HttpRequest2 request) {
        if (request != null && request.getResponseLog() != null && !request.getResponseLog().isEmpty()) {
            debugMasked(TAG, request.getResponseLog(), null);
        }
    }
    public void errorMasked(String tag, String initial, String sensitive) {
        if (sensitive != null && !sensitive.isEmpty()) {
            sensitive = !showSensitive ? "*****" : sensitive;
            HelperLogger.instance.error(tag, initial + sensitive);
        }else {
            HelperLogger.instance.error(tag, initial);
        }
    }
    public void warningMasked(String tag, String initial, String sensitive) {
        if (sensitive != null && !sensitive.isEmpty()) {
            sensitive = !showSensitive ? "*****" : sensitive;
            HelperLogger.instance.warning(tag, initial + sensitive);
        }else {
            HelperLogger.instance.warning(tag, initial);
        }
    }
    /**
     * Does nothing unless request logging is on and all three arguments are non-null.
     */
    public void logGatewayRequest(HttpsURLConnection gatewayRequest, HttpRequest2 request, URI gatewayUri) {
        if (logRequests && gatewayRequest != null && request != null && gatewayUri != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("\r\n");
            buffer.append("===== REQUEST TO GATEWAY STARTED AT: ").append(currentTimestamp()).append(" ======");
            buffer.append("\r\n");
            buffer.append("Gateway: ").append(gatewayUri.getHost());
            buffer.append("\r\n");
            buffer.append("Method: ").append(getRequestMethod(gatewayRequest));
            buffer.append("\r\n");

            // Path, query and fragment lines are skipped when the connection has no URL; a missing
            // query or fragment is written as the text "null" by StringBuilder.append.
            if (getURL(gatewayRequest) != null) {
                buffer.append("Path: ").append(URL.getPath(getURL(gatewayRequest)));
                buffer.append("\r\n");
                buffer.append("Query: ").append(URL.getQuery(getURL(gatewayRequest)));
                buffer.append("\r\n");
                buffer.append("Fragment: ").append(URL.getRef(getURL(gatewayRequest)));
                buffer.append("\r\n");
            }
            buffer.append("\r\n");
            // If the properties cannot be read, only the header lines are lost; the end marker and
            // the append below still run.
            try {
                if (getRequestProperties(gatewayRequest) != null) {
                    for (String key : getRequestProperties(gatewayRequest).keySet()) {
                        if (key != null) {
                            buffer.append(key);
                            buffer.append(":");
                            // With masking on, each header name keeps its value hidden behind "
                            // ******", so only the names of the outgoing headers are visible.
                            buffer.append(showSensitive ? getRequestProperty(gatewayRequest, key) : " ******");
                            buffer.append("\r\n");
                        }
                    }
                }
            } catch (IllegalStateException ex) {
                // Request properties cannot be read once the connection is established
            }
            buffer.append("===== REQUEST TO GATEWAY ENDED ======");
            request.appendRequestLog(buffer.toString());
        }
    }
    /**
     * Reading the response code and message may wait on the server's reply, which is why this
     * method can throw IOException.
     */
    public void logGatewayResponse(HttpsURLConnection gatewayRequest, HttpRequest2 request) throws IOException {
        if (logResponses && gatewayRequest != null && request != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("\r\n");
            buffer.append("===== GATEWAY RESPONSE RECEIVED AT: ").append(currentTimestamp()).append(" ======");
            buffer.append("\r\n");
            buffer.append("Response from: ").append(URL.getHost(getURL(gatewayRequest)));
            buffer.append("\r\n");
            buffer.append("Response status: ").append(getResponseCode(gatewayRequest));
            buffer.append(" ").append(getResponseMessage(gatewayRequest));
            buffer.append("\r\n");

            if (getHeaderFields(gatewayRequest) != null) {
                for (String key : getHeaderFields(gatewayRequest).keySet()) {
                    // HttpURLConnection's header map stores the status line under a null key, and
                    // this check leaves that entry out.
                    if (key != null) {
                        buffer.append(key);
                        buffer.append(":");
                        buffer.append(showSensitive ? getHeaderField(gatewayRequest, key) : " ******");
                        buffer.append("\r\n");
                    }
                }
            }
            buffer.append("===== GATEWAY RESPONSE END ======");
            request.appendResponseLog(buffer.toString());
        }
    }
    public void logClientResponse(HttpRequest2 request) {
        // Both the parsed status and the parsed headers are needed; if either is missing, nothing
        // is recorded.
        if (logResponses && request != null && request.getResponseStatus() != null
                && request.getResponseHeaders() != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("\r\n");
            buffer.append("===== TO CLIENT RESPONSE STARTED AT: ").append(currentTimestamp()).append(" ======");
            buffer.append("\r\n");
            buffer.append(request.getResponseStatus().getStatusLine());
            buffer.append("\r\n");
            // The header formatter receives the inverse of showSensitive as its second argument,
            // the same flag that hides gateway header values above.
            buffer.append(request.getResponseHeaders().format(false, !showSensitive));
            buffer.append("====== TO CLIENT RESPONSE END ======");
            request.appendResponseLog(buffer.toString());
        }
    }
    public void logRawStream(String content) {
        // Raw stream content is passed through unmasked, so it is logged only when sensitive
        // output is enabled.
        if (showSensitive && content != null && !content.isEmpty()) {
            debugMasked(TAG,"\r\n===== RAW STREAM =====", null);
            debugMasked(TAG, content, null);
        }
    }
}
