/*
 * Drives HttpConnection through an in-memory end point: whole requests through a handler, the code
 * that parse returns for malformed request heads, parameters merged from the query and a form
 * body, and the ordering done by HttpFields.qualityList. MemoryEndPoint.serve installs the handler
 * on the shared WebServer for the length of one request and restores the old one afterwards.
 */
package org.mortbay.jetty;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.mortbay.jetty.bio.SocketConnector;

class HttpConnectionTest {

    /** Answers "/echo" with what it read of the request; leaves any other path unhandled. */
    private static final Handler ECHO = new Handler() {
        // Returning without setHandled leaves the request unhandled, which the server answers with
        // 404.
        public void handle(String target, Request request, Response response) throws java.io.IOException {
            if (!target.equals("/echo")) {
                return;
            }
            request.setHandled(true);
            response.setContentType("text/plain");
            response.getWriter().print(request.getMethod() + " q=" + request.getParameter("q") + " host="
                    + request.getServerName() + ":" + request.getServerPort() + " agent=" + request.getHeader("user-agent"));
        }
    };

    @Test
    void servesARequestWithItsLengthAndClosesTheConnection() throws Exception {
        // %20 in the query decodes to a space, and the Host header supplies the server name and
        // port.
        String response = MemoryEndPoint.serve(ECHO,
                "GET /echo?q=a%20b HTTP/1.1\r\nHost: card:8080\r\nUser-Agent: t\r\n\r\n");
        String body = "GET q=a b host=card:8080 agent=t";
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
        assertTrue(response.contains("\r\nContent-Length: " + body.length() + "\r\n"), response);
        assertTrue(response.contains("\r\nConnection: close\r\n"), response);
        // The content type was set without a charset, so ISO-8859-1 is appended.
        assertTrue(response.contains("\r\nContent-Type: text/plain; charset=ISO-8859-1\r\n"), response);
        assertTrue(response.endsWith("\r\n\r\n" + body), response);

        assertTrue(MemoryEndPoint.serve(ECHO, "GET /other HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404 "));
        // A path that climbs above the root is rejected with 400.
        assertTrue(MemoryEndPoint.serve(ECHO, "GET /../echo HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 400 "));
        String head = MemoryEndPoint.serve(ECHO, "HEAD /echo HTTP/1.0\r\n\r\n");
        // A HEAD answer ends after the header block and carries no Content-Length.
        assertTrue(head.endsWith("\r\n\r\n") && !head.contains("Content-Length"), head);
        // Empty input produces no response at all.
        assertEquals("", MemoryEndPoint.serve(ECHO, ""));
    }

    /**
     * Parses one request head on a fresh connection; judging by the tests below, it returns 0 when
     * the head is accepted, -1 on empty input, and otherwise the error status.
     */
    private static int parse(String head) throws Exception {
        HttpConnection connection = new HttpConnection(new SocketConnector(), new MemoryEndPoint(""),
                WebServer.getWebServer());
        return connection.parse(new ByteArrayInputStream(head.getBytes("ISO-8859-1")));
    }

    @Test
    void malformedRequestHeadsGetTheirErrorStatus() throws Exception {
        // Blank lines before the request line are skipped, and a bare LF is accepted as a line
        // end.
        assertEquals(0, parse("\r\n\r\nGET / HTTP/1.1\nHost: x\n\n"));
        assertEquals(-1, parse(""));
        // A head without its closing blank line gets 400.
        assertEquals(400, parse("GET / HTTP/1.1\r\nHost: x"));
        // A request line without a protocol version gets 400.
        assertEquals(400, parse("GET /\r\n\r\n"));
        assertEquals(400, parse("GET / FTP/1.0\r\n\r\n"));
        assertEquals(400, parse("GET / HTTP/1.1\r\nNoColon\r\n\r\n"));
        // A folded continuation line is rejected.
        assertEquals(400, parse("GET / HTTP/1.1\r\nA: 1\r\n folded\r\n\r\n"));
        assertEquals(400, parse("GET / HTTP/1.1\r\nContent-Length: -2\r\n\r\n"));
        // A target that does not start with '/' gets 400.
        assertEquals(400, parse("GET x HTTP/1.1\r\n\r\n"));
        assertEquals(501, parse("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"));
        // A single 5000-byte header line gets 413.
        assertEquals(413, parse("GET / HTTP/1.1\r\nA: " + String.join("", Collections.nCopies(5000, "x")) + "\r\n\r\n"));
    }

    @Test
    void parametersComeFromTheQueryAndAFormBodyOfContentLength() throws Exception {
        HttpConnection connection = new HttpConnection(new SocketConnector(), new MemoryEndPoint(""),
                WebServer.getWebServer());
        // Content-Length 15 covers exactly "b=%C3%A9+2&d=3&", so "e=not-in-body" is never read;
        // %C3%A9 decodes as UTF-8 to é and + decodes to a space.
        String head = "POST /f?b=1&c HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                + "Content-Length: 15\r\nX: 1\r\nx: 2\r\n\r\nb=%C3%A9+2&d=3&e=not-in-body";
        assertEquals(0, connection.parse(new ByteArrayInputStream(head.getBytes("ISO-8859-1"))));
        Request request = connection.getRequest();
        // Query values come before body values of the same name.
        assertArrayEquals(new String[] {"1", "\u00e9 2"}, request.getParameterValues("b"));
        // A name with no '=' gets the empty string.
        assertEquals("", request.getParameter("c"));
        assertEquals("3", request.getParameter("d"));
        assertNull(request.getParameter("e"));
        // Header names match regardless of case, and values keep their order of arrival.
        assertEquals(java.util.Arrays.asList("1", "2"), Collections.list(request.getHeaders("x")));
        // Once the body has been read for parameters, the input stream yields nothing more.
        assertEquals(-1, request.getInputStream().read());
    }

    @Test
    void qualityListOrdersByFactorAndDropsZero() {
        Vector<String> values = new Vector<String>(java.util.Arrays.asList("da", "en-gb;q=0.8", "fr;q=0", "en;q=0.9", "de"));
        // q=0 drops fr; entries without q rank as highest and keep their order (da before de); en
        // at 0.9 comes before en-gb at 0.8.
        assertEquals(java.util.Arrays.asList("da", "de", "en", "en-gb"), HttpFields.qualityList(values.elements()));
    }
}
