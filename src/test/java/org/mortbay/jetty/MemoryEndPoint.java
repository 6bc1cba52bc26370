package org.mortbay.jetty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.mortbay.io.EndPoint;
import org.mortbay.jetty.bio.SocketConnector;

/**
 * A connection whose request is a string and whose response is kept, for serving requests
 * without a socket.
 */
public class MemoryEndPoint implements EndPoint {

    private final InputStream in;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public MemoryEndPoint(String request) throws Exception {
        in = new ByteArrayInputStream(request.getBytes("ISO-8859-1"));
    }

    /**
     * Serves the request with handler as the server's handler and returns the response.
     */
    public static String serve(Handler handler, String request) throws Exception {
        WebServer server = WebServer.getWebServer();
        Handler old = server.getHandler();
        server.addHandler(handler);
        try {
            MemoryEndPoint endPoint = new MemoryEndPoint(request);
            new HttpConnection(new SocketConnector(), endPoint, server).handle();
            return endPoint.out.toString("ISO-8859-1");
        } finally {
            server.addHandler(old);
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public String getLocalAddr() {
        return "127.0.0.1";
    }

    public int getLocalPort() {
        return 8019;
    }

    public String getRemoteAddr() {
        return "127.0.0.1";
    }

    public int getRemotePort() {
        return 40000;
    }
}
