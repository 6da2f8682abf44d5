package com.pelvaro.mvpn.request;

import com.pelvaro.mvpn.error.TunnelIoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Reads one HTTP request from a proxy client socket into an HttpRequest2: the request line, the
 * header block up to the blank line, and a body of Content-Length bytes. It reads no byte past
 * the request, so a TLS handshake that follows a CONNECT stays on the socket.
 */
public class RequestReader {
    private static final RequestReader instance = new RequestReader();

    private RequestReader() {
    }

    public static RequestReader getInstance() {
        return instance;
    }

    /**
     * @throws TunnelIoException when the client closed before a request line, or sent a malformed
     *                           line or header
     */
    public void read(Socket socket, HttpRequest2 request) throws IOException {
        InputStream input = citrix.java.net.Socket.getInputStream(socket);
        read(input, request);
    }

    public void read(InputStream input, HttpRequest2 request) throws IOException {
        String line = readLine(input);
        while (line != null && line.isEmpty()) {
            line = readLine(input);
        }
        if (line == null) {
            throw new TunnelIoException("Client closed the connection before sending a request");
        }
        try {
            request.setRequestLine(new HttpRequest2.RequestLine(line));
        } catch (URISyntaxException e) {
            throw new TunnelIoException("Malformed request line: " + e.getMessage());
        }
        while ((line = readLine(input)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new TunnelIoException("Malformed header: " + line);
            }
            request.getRequestHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String contentLength = request.getRequestHeaders().get("Content-Length");
        if (contentLength != null) {
            int length;
            try {
                length = Integer.parseInt(contentLength.trim());
            } catch (NumberFormatException e) {
                throw new TunnelIoException("Malformed Content-Length: " + contentLength);
            }
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int count = input.read(body, read, length - read);
                if (count == -1) {
                    throw new TunnelIoException("Body ended after " + read + " of " + length + " bytes");
                }
                read += count;
            }
            request.setBody(body);
        }
    }

    /** A line without its CRLF (a bare LF also ends it); null at the end of the stream. */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = input.read()) != -1) {
            if (c == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
            }
            line.write(c);
        }
        return line.size() > 0 ? line.toString("ISO-8859-1") : null;
    }
}
