/*
 * Byte-copy helpers for the proxy. readAll drains a stream into a String, and writeSync writes a
 * buffer and flushes it on the caller's thread. pipeStream submits copyStream to the shared
 * executor, which copies a source to a destination on a background thread until end of stream. It
 * then closes both streams, disconnects any gateway connection, and logs the request and response.
 */
package com.pelvaro.mvpn.mitm;

import com.pelvaro.mvpn.network.ExecutorHolder;
import com.pelvaro.mvpn.request.HttpRequest2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class StreamPump {

    private static final MitmLogger log = MitmLogger.getInstance();

    public static String readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Reads in 80 KiB chunks until -1, so it blocks until the peer ends the stream.
        byte[] buffer = new byte[81920];

        int readBytes;
        while((readBytes = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, readBytes);
        }

        result.flush();
        // Decodes with the platform default charset.
        String payload = new String(result.toByteArray());
        result.close();
        return payload;
    }

    public static void pipeStream(InputStream input, OutputStream output, String id, HttpRequest2 request, HttpsURLConnection connection) {
        Runnable tunnel = () -> copyStream(id, input, output, connection, request);
        // Returns as soon as the task is submitted. Errors during the copy are handled inside
        // copyStream, not reported to the caller.
        ExecutorHolder.getExecutor().submit(tunnel);
    }

    public static void writeSync(OutputStream stream, byte[] data, String id) throws IOException {
        log.infoMasked("MITMv2-SocketStream", "Streaming Sync (" + id + ")", null);
        // The wrapper is flushed but not closed, so the underlying stream stays open for further
        // use.
        BufferedOutputStream outputStream = new BufferedOutputStream(stream);
        outputStream.write(data);
        outputStream.flush();
    }

    private static void copyStream(String id, InputStream input, OutputStream clientOutput, HttpsURLConnection conn, HttpRequest2 request) {
        // The whole transfer is accumulated only when logging is enabled, as ISO-8859-1 text with
        // one char per byte, which keeps the entire stream in memory.
        StringBuilder requestPayload = MitmLogger.loggingEnabled ? new StringBuilder() : null;
        log.infoMasked("MITMv2-SocketStream", "Streaming data (" + id + ")", null);

        try {
            byte[] buffer = new byte[81920];

            int bytesRead;
            while((bytesRead = input.read(buffer)) != -1) {
                if (requestPayload != null) {
                    requestPayload.append(new String(buffer, 0, bytesRead, StandardCharsets.ISO_8859_1));
                }

                clientOutput.write(buffer, 0, bytesRead);
                // Flushes after every chunk so the receiver gets data as it arrives.
                clientOutput.flush();
            }
        } catch (IOException e) {
            // A read or write error, including the peer closing, ends the copy and is logged at
            // debug level only.
            log.debugMasked("MITMv2-SocketStream", "Exception caught when writing (" + id + "): " + e.getMessage(), null);
        } finally {
            try {
                log.infoMasked("MITMv2-SocketStream", "Stream from (" + id + ") completed.", null);
                // With logging on, the raw payload is logged. Otherwise the gateway and client
                // responses are logged.
                if (requestPayload != null) {
                    log.logRawStream(requestPayload.toString());
                } else {
                    log.logGatewayResponse(conn, request);
                    log.logClientResponse(request);
                }

                // Closes the input, then the output, then disconnects. An IOException from one
                // step skips the steps after it.
                input.close();
                clientOutput.close();
                if (conn != null) {
                    citrix.javax.net.ssl.HttpsURLConnection.disconnect(conn);
                }
            } catch (IOException e) {
                log.infoMasked("MITMv2-SocketStream", "Error when trying to close stream: " + e.getMessage(), null);
            } finally {
                // Body logging runs even when closing failed.
                log.logRequestBody(request);
                log.logResponseBody(request);
            }

        }

    }
}
