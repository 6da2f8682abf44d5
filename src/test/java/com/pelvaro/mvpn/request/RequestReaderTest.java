/*
 * Feeds RequestReader raw bytes and inspects the HttpRequest2 it fills: the request line's parts,
 * the header collection and the body. stream() encodes text as ISO-8859-1 so that each char
 * becomes exactly one byte. read() hands that stream to the shared RequestReader instance. The
 * tests cover absolute-URI, CONNECT and origin-form request lines, and header lookup that ignores
 * case while storage keeps it. They also cover a body whose length comes from Content-Length, and
 * inputs that must raise TunnelIoException.
 */
package com.pelvaro.mvpn.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelvaro.mvpn.error.TunnelIoException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The rules by which the proxy reads a client's request: the three request-line forms, header
 * fields, the body, and what it refuses.
 */
public class RequestReaderTest {

    /**
     * A fresh HttpRequest2 is used per call. The reader fills it in place and leaves any bytes
     * past the request on the stream.
     */
    private static HttpRequest2 read(InputStream input) throws IOException {
        HttpRequest2 request = new HttpRequest2();
        RequestReader.getInstance().read(input, request);
        return request;
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void requestLineForms_giveHostPortAndDecodedPath() throws IOException {
        // Absolute form: host and port come from the URI, and the path is percent-decoded (%20
        // becomes a space). Query and fragment are split off without their ? and #.
        HttpRequest2 absolute = read(stream("GET http://intra.example:8080/a%20b/c?q=1#top HTTP/1.1\r\nHost: intra.example:8080\r\n\r\n"));
        assertEquals("intra.example", absolute.getRequestLine().getHost());
        assertEquals(8080, absolute.getRequestLine().getPort());
        assertEquals("/a b/c", absolute.getRequestLine().getPath());
        assertEquals("q=1", absolute.getRequestLine().getQuery());
        assertEquals("top", absolute.getRequestLine().getFragment());

        // CONNECT carries only host:port, so the port (443 here) is parsed from that authority.
        HttpRequest2 connect = read(stream("CONNECT intra.example:443 HTTP/1.1\r\n\r\n"));
        assertEquals("CONNECT", connect.getRequestLine().getMethod());
        assertEquals("intra.example", connect.getRequestLine().getHost());
        assertEquals(443, connect.getRequestLine().getPort());

        // Origin form has no host on the request line, so getHost() is null and getPort() is -1. A
        // Host header without a port also gives -1, not a scheme default.
        HttpRequest2 origin = read(stream("GET / HTTP/1.1\r\nHost: intra.example\r\n\r\n"));
        assertNull(origin.getRequestLine().getHost());
        assertEquals(-1, origin.getRequestLine().getPort());
        assertEquals("intra.example", origin.getRequestHeaders().getHost(false));
        assertEquals(-1, origin.getRequestHeaders().getPort());
    }

    @Test
    public void headersAndBody_areReadExactlyAndLeaveTheRestOnTheStream() throws IOException {
        // The first line ends in a bare LF while the others end in CRLF, so both terminators are
        // accepted. "NEXT" follows the five-byte body to show where reading stops.
        InputStream input = stream("POST /form HTTP/1.1\nhost: intra.example:8443\r\nAccept: a\r\n"
                + "accept: b\r\nContent-Length: 5\r\n\r\nhelloNEXT");
        HttpRequest2 request = read(input);

        assertEquals("intra.example:8443", request.getHeaders().getHostHeader());
        assertEquals(8443, request.getRequestHeaders().getPort());
        // Lookup ignores case and returns the first value in arrival order. getAll keeps "Accept"
        // and "accept" as separate keys with their original spelling.
        assertEquals("a", request.getRequestHeaders().get("ACCEPT"));
        assertEquals(Arrays.asList("a"), request.getRequestHeaders().getAll().get("Accept"));
        assertEquals(Arrays.asList("b"), request.getRequestHeaders().getAll().get("accept"));
        assertArrayEquals("hello".getBytes(StandardCharsets.ISO_8859_1), request.getBody());
        // The next byte is the N of NEXT, so exactly the five bytes declared by Content-Length
        // were consumed.
        assertEquals('N', input.read());

        // With false only the first case-insensitive match is removed, here "Accept: a". That
        // leaves "accept: b" as what get returns.
        request.getRequestHeaders().remove("accept", false);
        assertEquals("b", request.getRequestHeaders().get("Accept"));
        // set drops the remaining "accept" entry and appends a single "Accept: c" at the end, as
        // the formatted order shows.
        request.getRequestHeaders().set("Accept", "c");
        // format(true, false) ends with the blank line that closes a header block. format(false,
        // true) leaves that line off and replaces every value with asterisks.
        assertEquals("host: intra.example:8443\r\nContent-Length: 5\r\nAccept: c\r\n\r\n",
                request.getRequestHeaders().format(true, false));
        assertEquals("host: *****\r\nContent-Length: *****\r\nAccept: *****\r\n",
                request.getRequestHeaders().format(false, true));
    }

    @Test
    public void incompleteOrMalformedRequests_areRefused() {
        // Each entry fails at a different step. In order: empty input, a request line without
        // three parts, CONNECT with no port, a header line with no colon, a non-numeric
        // Content-Length, and a body five bytes shorter than its declared ten.
        String[] refused = {
                "",
                "GARBAGE\r\n\r\n",
                "CONNECT intra.example HTTP/1.1\r\n\r\n",
                "GET / HTTP/1.1\r\nNo colon here\r\n\r\n",
                "POST / HTTP/1.1\r\nContent-Length: ten\r\n\r\n",
                "POST / HTTP/1.1\r\nContent-Length: 10\r\n\r\nshort",
        };
        for (String text : refused) {
            try {
                read(stream(text));
                fail("Accepted: " + text);
            } catch (TunnelIoException expected) {
                // refused
            } catch (IOException other) {
                // A plain IOException counts as a failure too, because refusals must come as
                // TunnelIoException.
                fail("Not a TunnelIoException for: " + text);
            }
        }
    }
}
