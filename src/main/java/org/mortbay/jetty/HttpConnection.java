package org.mortbay.jetty;

import com.sun.javacard.Logger;

import java.io.IOException;
import java.io.InputStream;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.http.HttpServletResponse;

import org.mortbay.io.Buffer;
import org.mortbay.io.EndPoint;

/**
 * Serves one HTTP/1.0 or HTTP/1.1 request on an accepted connection: reads the request line and
 * the header fields, has the server handle the request and writes the response. Every response
 * closes the connection.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class HttpConnection
{
    /**
     * Largest request head (request line and header fields) accepted.
     */
    static final int HEADER_BUFFER_SIZE = 4096;

    private final WebConnector connector;
    private final EndPoint endPoint;
    private final WebServer server;
    private final Request request;
    private final Response response;

    public HttpConnection(WebConnector connector, EndPoint endPoint, WebServer server)
    {
        this.connector = connector;
        this.endPoint = endPoint;
        this.server = server;
        request = new Request(this);
        response = new Response(this);
    }

    public WebConnector getConnector()
    {
        return connector;
    }

    public EndPoint getEndPoint()
    {
        return endPoint;
    }

    public Request getRequest()
    {
        return request;
    }

    public Response getResponse()
    {
        return response;
    }

    public int getLocalPort()
    {
        return endPoint.getLocalPort();
    }

    public String getLocalName()
    {
        return endPoint.getLocalAddr();
    }

    /**
     * Reads one request and writes its response. A connection closed before any byte came is left
     * without an answer.
     */
    public void handle() throws IOException
    {
        int status = parse(endPoint.getInputStream());
        if (status < 0)
            return;
        if (status == 0)
        {
            try
            {
                connector.customize(endPoint, request);
                server.handle(request, response);
                if (!request.isHandled() && !response.isCommitted())
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            catch (Exception e)
            {
                Logger.debug("Request failed: " + e);
                if (!response.isCommitted())
                {
                    response.reset();
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
        else
        {
            response.sendError(status);
        }
        response.complete();
    }

    /**
     * Reads the request head into a buffer and sets up the request from it.
     *
     * @return 0 when the request is ready, -1 when the stream ended before the request began, or
     *         the error status to answer with
     */
    int parse(InputStream in) throws IOException
    {
        Buffer head = connector.newBuffer(HEADER_BUFFER_SIZE);
        int newlines = 0;
        int b;
        while (newlines < 2)
        {
            b = in.read();
            if (b < 0)
                return head.length() == 0 ? -1 : HttpServletResponse.SC_BAD_REQUEST;
            if (b == '\r')
                continue;
            if (b == '\n')
            {
                // Empty lines before the request line are skipped.
                if (head.length() == 0)
                    continue;
                newlines++;
            }
            else
            {
                newlines = 0;
            }
            if (head.length() == head.capacity())
                return HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE;
            head.put((byte) b);
        }

        HttpFields fields = request.getHttpFields();
        String requestLine = null;
        int start = head.getReadIndex();
        for (int i = start; i < head.putIndex(); i++)
        {
            if (head.peek(i) != '\n')
                continue;
            String line = head.peek(start, i - start).toString();
            start = i + 1;
            if (line.length() == 0)
                break;
            if (requestLine == null)
            {
                requestLine = line;
            }
            else
            {
                // A folded line, one that starts with a space or tab, is refused like a line
                // without a name.
                int colon = line.indexOf(':');
                if (colon <= 0 || line.charAt(0) == ' ' || line.charAt(0) == '\t')
                    return HttpServletResponse.SC_BAD_REQUEST;
                fields.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }

        String[] parts = requestLine.trim().split(" +");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1."))
            return HttpServletResponse.SC_BAD_REQUEST;
        HttpURI uri;
        try
        {
            uri = new HttpURI(parts[1]);
            if (fields.containsKey(HttpHeaders.CONTENT_LENGTH) && fields.getLongField(HttpHeaders.CONTENT_LENGTH) < 0)
                return HttpServletResponse.SC_BAD_REQUEST;
        }
        catch (IllegalArgumentException e)
        {
            return HttpServletResponse.SC_BAD_REQUEST;
        }
        if (!uri.getPath().startsWith("/") && !parts[1].equals("*"))
            return HttpServletResponse.SC_BAD_REQUEST;
        request.setRequestLine(parts[0], uri, parts[2], in);
        String encoding = fields.getStringField(HttpHeaders.TRANSFER_ENCODING);
        if (encoding != null && !encoding.equalsIgnoreCase("identity"))
            return HttpServletResponse.SC_NOT_IMPLEMENTED;
        return 0;
    }
}
