/*
 * Produces what is sent back to the intercepted application. That is either the server response
 * stream headed by a regenerated status line and headers, a short reply built from a caller-given
 * first line plus host, proxy-agent and vpnmessage headers, or a 407 challenge. getResponseStream
 * edits the stored response headers before formatting them. The connection has already removed
 * chunked framing, and in the gzip case this code also removes the compression, so the matching
 * headers would no longer be true.
 */
package com.pelvaro.mvpn.mitm;

import com.pelvaro.mvpn.request.HttpRequest2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Class used to process the gateway responses based on the request.
 *
 */
public class ResponseHandler {
    private static final String TAG = "MITMv2-ResponseHandler";
    private static final MitmLogger logger = MitmLogger.getInstance();
    public static  InputStream getResponseStream(HttpRequest2 httpRequest, HttpsURLConnection serverRequest) throws IOException {

        // Set the inputStream - server Response, could be from error, compressed or uncompressed object.
        InputStream serverResponse;
        // getErrorStream is non-null when the server sent an error status with a body, and that
        // stream then takes precedence over the normal input stream.
        if (citrix.javax.net.ssl.HttpsURLConnection.getErrorStream(serverRequest) != null) {
            logger.debugMasked(TAG,"Using error stream...", null);
            if (isChunked(httpRequest)) {
                // The error stream also yields the body without chunk framing.
                httpRequest.getResponseHeaders().remove("transfer-encoding", true);
            }
            serverResponse = citrix.javax.net.ssl.HttpsURLConnection.getErrorStream(serverRequest);
        } else {
            if (isChunked(httpRequest)) {
                httpRequest.getResponseHeaders().remove("transfer-encoding", true);
                // Gzip is decoded only on the chunked path; a non-chunked gzip response passes
                // through with its content-encoding header kept.
                if ("gzip".equalsIgnoreCase(citrix.javax.net.ssl.HttpsURLConnection.getContentEncoding(serverRequest))) {
                    serverResponse = new GZIPInputStream(
                            citrix.javax.net.ssl.HttpsURLConnection.getInputStream(serverRequest));
                    // content-encoding is removed because the bytes being forwarded are now
                    // decompressed.
                    httpRequest.getResponseHeaders().remove("content-encoding", true);
                    logger.debugMasked(TAG,"Using compressed stream...", null);
                } else {
                    serverResponse = citrix.javax.net.ssl.HttpsURLConnection.getInputStream(serverRequest);
                    logger.debugMasked(TAG,"Using uncompressed stream...", null);
                }
            } else {
                serverResponse = citrix.javax.net.ssl.HttpsURLConnection.getInputStream(serverRequest);
                logger.debugMasked(TAG,"Using regular stream...", null);
            }
        }
        String httpResponse = httpRequest.getResponseStatus().getStatusLine() + "\r\n"
                + httpRequest.getResponseHeaders().format(true, false);
        // ISO-8859-1 maps each header char to one byte. The SequenceInputStream yields these head
        // bytes first and then the body, as a single stream.
        ByteArrayInputStream responseInputStream = new ByteArrayInputStream(httpResponse.getBytes(StandardCharsets.ISO_8859_1));
        SequenceInputStream serverCompleteResponse =
                new SequenceInputStream(responseInputStream, serverResponse);
        return serverCompleteResponse;
    }
    public static void writeHeaders(OutputStream toApp, String requestHost, int requestPort, String vpnMessage, String httpStart)
            throws IOException {
        // write headers
        toApp.write((httpStart
                + "\r\n" + "host:" + requestHost + ((requestPort > 0) ? (":" + requestPort) : "")
                + "\r\n" + "Proxy-agent: Citrix Proxy/1.2"
                + "\r\n" + "vpnmessage:" + vpnMessage + "\r\n\r\n").getBytes());
        toApp.flush();
    }

    public static void sendProxyAuthChallenge(Socket mitmSocket) {
        logger.debugMasked(TAG,"Sending proxy authentication request to client...", null);
        if (mitmSocket != null) {
            // The socket is closed whether or not the 407 was written, so the client has to open a
            // new connection to send credentials.
            try {
                OutputStream mitmOutput = citrix.java.net.Socket.getOutputStream(mitmSocket);
                mitmOutput.write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
                        +"Proxy-Authenticate: Basic realm=mitmProxy\r\n\r\n").getBytes());
                mitmOutput.flush();
            } catch (IOException ex) {
                logger.errorMasked(TAG, "Failed to send proxy authentication challenge response to client: "
                        + ex.getMessage(), null);
            } finally {
                // The socket is closed in any case
                ProxyHelper.closeSocket(mitmSocket);
            }
        } else {
            logger.errorMasked(TAG,"Unexpected null socket.", null);
        }
    }
    public static boolean isChunked(HttpRequest2 httpRequest) {
        String transferEncoding = httpRequest.getResponseHeaders().get("transfer-encoding");
        // This is a substring match, so a value such as "gzip, chunked" counts as chunked.
        return transferEncoding != null && !transferEncoding.isEmpty() && transferEncoding.contains("chunked");
    }
}
