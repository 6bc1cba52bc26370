package org.mortbay.jetty;

import com.sun.javacard.ContextManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.util.URIUtil;

/**
 * The response to a Request. Content is held in a buffer; the head goes out when the buffer
 * fills, when it is flushed or when the request is done. A response sent whole carries its
 * Content-Length, one sent in parts ends when the connection closes.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Response implements HttpServletResponse
{
    private final HttpConnection connection;
    private final HttpFields fields = new HttpFields();
    private int status = SC_OK;
    private String reason;
    private String contentType;
    private String characterEncoding;
    private Locale locale;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int bufferSize = 4096;
    private ServletOutputStream out;
    private PrintWriter writer;
    private boolean committed;

    /**
     * Set once an error or a redirect is sent: later content is dropped.
     */
    private boolean outputClosed;

    /**
     * Set while complete flushes the writer, so that flush does not send the head early.
     */
    private boolean completing;

    public Response(HttpConnection connection)
    {
        this.connection = connection;
    }

    /**
     * @return the message given with the status, or the standard phrase of the status
     */
    public String getReason()
    {
        return reason != null ? reason : reasonPhrase(status);
    }

    static String reasonPhrase(int status)
    {
        switch (status)
        {
        case SC_OK: return "OK";
        case SC_CREATED: return "Created";
        case SC_NO_CONTENT: return "No Content";
        case SC_MOVED_PERMANENTLY: return "Moved Permanently";
        case SC_FOUND: return "Found";
        case SC_SEE_OTHER: return "See Other";
        case SC_NOT_MODIFIED: return "Not Modified";
        case SC_BAD_REQUEST: return "Bad Request";
        case SC_UNAUTHORIZED: return "Unauthorized";
        case SC_FORBIDDEN: return "Forbidden";
        case SC_NOT_FOUND: return "Not Found";
        case SC_METHOD_NOT_ALLOWED: return "Method Not Allowed";
        case SC_REQUEST_ENTITY_TOO_LARGE: return "Request Entity Too Large";
        case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
        case SC_NOT_IMPLEMENTED: return "Not Implemented";
        case SC_SERVICE_UNAVAILABLE: return "Service Unavailable";
        default: return "Status " + status;
        }
    }

    // ---------------------------------------------------------------- status and headers

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int sc)
    {
        setStatus(sc, null);
    }

    public void setStatus(int sc, String sm)
    {
        if (committed)
            return;
        status = sc;
        reason = sm;
    }

    /**
     * Answers with the status and an empty body; headers already set, such as a challenge, stay.
     *
     * @throws IllegalStateException if the response is committed
     */
    public void sendError(int sc, String msg) throws IOException
    {
        resetBuffer();
        setStatus(sc, msg);
        writer = null;
        out = null;
        outputClosed = true;
    }

    public void sendError(int sc) throws IOException
    {
        sendError(sc, null);
    }

    /**
     * @return true when the response holds an error sent with sendError, which an error page may
     *         fill
     */
    public boolean isError()
    {
        return outputClosed && status >= SC_BAD_REQUEST;
    }

    /**
     * Lets content in again after an error was sent, for the error page; the status and the
     * headers stay.
     *
     * @throws IllegalStateException if the response is committed
     */
    public void reopen()
    {
        resetBuffer();
        writer = null;
        out = null;
        outputClosed = false;
    }

    /**
     * Redirects with a 302 to location; a relative location is made absolute against the
     * request's server and, when it does not start with '/', against the request's path.
     *
     * @throws IllegalStateException if the response is committed
     */
    public void sendRedirect(String location) throws IOException
    {
        resetBuffer();
        if (location.indexOf("://") < 0)
        {
            Request request = connection.getRequest();
            StringBuffer url = request.getRequestURL();
            String uri = request.getRequestURI();
            url.setLength(url.length() - uri.length());
            if (!location.startsWith("/"))
                location = URIUtil.addPaths(uri.substring(0, uri.lastIndexOf('/') + 1), location);
            location = url.append(location).toString();
        }
        setStatus(SC_FOUND);
        setHeader(HttpHeaders.LOCATION, location);
        outputClosed = true;
    }

    public String encodeURL(String url)
    {
        return url;
    }

    public String encodeRedirectURL(String url)
    {
        return url;
    }

    public String encodeUrl(String url)
    {
        return url;
    }

    public String encodeRedirectUrl(String url)
    {
        return url;
    }

    public void addCookie(Cookie cookie)
    {
        fields.addSetCookie(cookie);
    }

    public boolean containsHeader(String name)
    {
        return fields.containsKey(name);
    }

    public void setHeader(String name, String value)
    {
        if (committed)
            return;
        if (HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(name))
            setContentType(value);
        else
            fields.put(name, value);
    }

    public void addHeader(String name, String value)
    {
        if (committed)
            return;
        if (HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(name))
            setContentType(value);
        else
            fields.add(name, value);
    }

    public void setIntHeader(String name, int value)
    {
        setHeader(name, Integer.toString(value));
    }

    public void addIntHeader(String name, int value)
    {
        addHeader(name, Integer.toString(value));
    }

    public void setDateHeader(String name, long date)
    {
        if (!committed)
            fields.putDateField(name, date);
    }

    public void addDateHeader(String name, long date)
    {
        if (!committed)
            fields.addDateField(name, date);
    }

    public void setContentLength(int len)
    {
        if (!committed)
            fields.putLongField(HttpHeaders.CONTENT_LENGTH, len);
    }

    /**
     * A charset in the type sets the character encoding, unless a writer is already in use.
     */
    public void setContentType(String type)
    {
        if (committed)
            return;
        if (type == null)
        {
            contentType = null;
            return;
        }
        String charset = Request.charsetOf(type);
        if (charset != null)
        {
            if (writer == null)
                characterEncoding = charset;
            int i = type.toLowerCase().indexOf("charset=");
            int semi = type.lastIndexOf(';', i);
            type = (semi < 0 ? type.substring(0, i) : type.substring(0, semi)).trim();
        }
        contentType = type;
    }

    /**
     * @return the content type with the charset of the writer, or of an encoding set for it
     */
    public String getContentType()
    {
        if (contentType == null)
            return null;
        if (characterEncoding != null || (writer != null && contentType.startsWith("text/")))
            return contentType + "; charset=" + getCharacterEncoding();
        return contentType;
    }

    public String getCharacterEncoding()
    {
        return characterEncoding == null ? "ISO-8859-1" : characterEncoding;
    }

    public void setCharacterEncoding(String encoding)
    {
        if (!committed && writer == null)
            characterEncoding = encoding;
    }

    /**
     * The locale-encoding mapping of the web application that the request is in sets the
     * character encoding for the locale, unless one is set already or a writer is in use.
     */
    public void setLocale(Locale locale)
    {
        if (committed)
            return;
        this.locale = locale;
        ContextHandler.Context context = ContextManager.getCurrentContext();
        if (context != null && characterEncoding == null && writer == null)
            characterEncoding = context.getContextHandler().getLocaleEncoding(locale);
    }

    public Locale getLocale()
    {
        return locale == null ? Locale.getDefault() : locale;
    }

    // ---------------------------------------------------------------- content

    /**
     * @throws IllegalStateException if getWriter was called before
     */
    public ServletOutputStream getOutputStream() throws IOException
    {
        if (writer != null)
            throw new IllegalStateException("getWriter was called before");
        return stream();
    }

    private ServletOutputStream stream()
    {
        if (out == null)
        {
            out = new ServletOutputStream()
            {
                @Override
                public void write(int b) throws IOException
                {
                    if (outputClosed)
                        return;
                    buffer.write(b);
                    if (buffer.size() >= bufferSize)
                        flushBuffer();
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException
                {
                    if (outputClosed)
                        return;
                    buffer.write(b, off, len);
                    if (buffer.size() >= bufferSize)
                        flushBuffer();
                }

                @Override
                public void flush() throws IOException
                {
                    if (!completing)
                        flushBuffer();
                }
            };
        }
        return out;
    }

    /**
     * @throws IllegalStateException if getOutputStream was called before
     */
    public PrintWriter getWriter() throws IOException
    {
        if (writer == null)
        {
            if (out != null)
                throw new IllegalStateException("getOutputStream was called before");
            writer = new PrintWriter(new OutputStreamWriter(stream(), getCharacterEncoding()));
        }
        return writer;
    }

    public void setBufferSize(int size)
    {
        if (committed || buffer.size() > 0)
            throw new IllegalStateException("the buffer is in use");
        bufferSize = size;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Sends the head, if not yet sent, and the buffered content.
     */
    public void flushBuffer() throws IOException
    {
        OutputStream sink = connection.getEndPoint().getOutputStream();
        if (!committed)
            commit(sink);
        if (!isHead())
            buffer.writeTo(sink);
        buffer.reset();
        sink.flush();
    }

    public void resetBuffer()
    {
        if (committed)
            throw new IllegalStateException("the head is already sent");
        buffer.reset();
    }

    public boolean isCommitted()
    {
        return committed;
    }

    /**
     * Clears the status, the headers and the content.
     *
     * @throws IllegalStateException if the response is committed
     */
    public void reset()
    {
        resetBuffer();
        fields.clear();
        status = SC_OK;
        reason = null;
        contentType = null;
        outputClosed = false;
    }

    private boolean isHead()
    {
        return "HEAD".equals(connection.getRequest().getMethod()) || status == SC_NO_CONTENT
            || status == SC_NOT_MODIFIED;
    }

    private void commit(OutputStream sink) throws IOException
    {
        committed = true;
        fields.putDateField(HttpHeaders.DATE, System.currentTimeMillis());
        fields.put(HttpHeaders.CONNECTION, "close");
        String type = getContentType();
        if (type != null)
            fields.put(HttpHeaders.CONTENT_TYPE, type);
        String head = "HTTP/1.1 " + status + " " + reasonPhrase(status) + "\r\n" + fields + "\r\n";
        sink.write(head.getBytes("ISO-8859-1"));
    }

    /**
     * Ends the response: a response not yet committed goes out whole with its length.
     */
    void complete() throws IOException
    {
        completing = true;
        if (writer != null)
            writer.flush();
        if (!committed && !isHead())
            fields.putLongField(HttpHeaders.CONTENT_LENGTH, buffer.size());
        flushBuffer();
    }
}
