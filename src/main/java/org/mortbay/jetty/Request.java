/*
 * Presents one parsed HTTP request to servlets. The connection first sets the request line and the
 * raw input, handlers then set the context, servlet path, path info, scheme and security data, and
 * servlet code reads all of it through the HttpServletRequest methods. Headers live in one
 * HttpFields, read either directly or through its wrapper. The body stream, the reader and the
 * form parameters all draw on the same raw input, so whichever is used first decides what the
 * others can still read. Sessions are found only through the session cookie and the session
 * manager handed over by setContext.
 */
package org.mortbay.jetty;

import com.sun.javacard.security.Principal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.servlet.AbstractSessionManager;
import org.mortbay.util.EmptyLists;
import org.mortbay.util.MultiMap;
import org.mortbay.util.URIUtil;

/**
 * An HTTP request as the servlets of a web application see it. Header values and names pass
 * through an HttpFieldsWrapper, so the caller's context owns what it is given.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Request implements HttpServletRequest
{
    /**
     * Source of the endpoint addresses, the connector that judges isSecure, and the Response that
     * a new session cookie is added to.
     */
    private final HttpConnection connection;
    private final HttpFields fields = new HttpFields();
    /**
     * Wraps the same fields object, so headers read through either one agree.
     */
    private final HttpFieldsWrapper fieldsWrapper = new HttpFieldsWrapper(fields);
    private String method;
    private HttpURI uri;
    private String protocol;
    /**
     * Used by getRequestURL to decide whether the port is left out, and passed on when the server
     * port is worked out.
     */
    private String scheme = "http";
    /**
     * Raw input of the connection; the body stream reads from it, capped at Content-Length.
     */
    private InputStream in;
    private boolean handled;

    /**
     * Stays empty until setContext is called; it is also the path of any session cookie made here.
     */
    private String contextPath = "";
    private String servletPath = "";
    private String pathInfo;
    private AbstractSessionManager sessionManager;
    /**
     * Cached by getSession and reused while the session manager still holds it valid.
     */
    private HttpSession session;

    private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    /**
     * Null until a parameter method is first called, after which it is filled once and never read
     * again from the input.
     */
    private MultiMap<String> parameters;
    /**
     * Worked out lazily from the content type unless setCharacterEncoding sets it first.
     */
    private String characterEncoding;
    /**
     * At most one of body and reader is handed out to callers; each accessor checks the other
     * field.
     */
    private ServletInputStream body;
    private BufferedReader reader;

    private String authType;
    private Principal userPrincipal;
    /**
     * Adapter for userPrincipal, built on first use and dropped whenever a new user is set.
     */
    private java.security.Principal servletPrincipal;
    private UserRealm userRealm;
    private Vector<String> authorizedRoles;

    public Request(HttpConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Getters that read uri, such as getRequestURI and getQueryString, need this called first, or
     * they fail on a null uri.
     */
    void setRequestLine(String method, HttpURI uri, String protocol, InputStream in)
    {
        this.method = method;
        this.uri = uri;
        this.protocol = protocol;
        this.in = in;
    }

    public HttpFields getHttpFields()
    {
        return fields;
    }

    public HttpURI getUri()
    {
        return uri;
    }

    public boolean isHandled()
    {
        return handled;
    }

    public void setHandled(boolean handled)
    {
        this.handled = handled;
    }

    /**
     * Enters the request into a web application: the path of its context and the sessions it
     * keeps.
     */
    public void setContext(ContextHandler.Context context, AbstractSessionManager sessionManager)
    {
        // The context path is copied at this moment, so a later change in the context is not seen.
        this.contextPath = context.getContextPath();
        this.sessionManager = sessionManager;
    }

    public void setServletPath(String servletPath)
    {
        this.servletPath = servletPath;
    }

    public void setPathInfo(String pathInfo)
    {
        this.pathInfo = pathInfo;
    }

    public void setScheme(String scheme)
    {
        this.scheme = scheme;
    }

    // ---------------------------------------------------------------- security

    public void setAuthType(String authType)
    {
        this.authType = authType;
    }

    public String getAuthType()
    {
        return authType;
    }

    /**
     * Sets the authenticated user; a servlet gets it back from getUserPrincipal.
     */
    public void setUserPrincipal(Principal principal)
    {
        userPrincipal = principal;
        // Clears the cached adapter so that getUserPrincipal wraps the new user and not the
        // previous one.
        servletPrincipal = null;
    }

    public void setUserRealm(UserRealm realm)
    {
        userRealm = realm;
    }

    /**
     * @return the roles of the security constraints the request falls under
     */
    public Vector<String> getAuthorizedRoles()
    {
        return authorizedRoles;
    }

    public void setAuthorizedRoles(Vector<String> roles)
    {
        authorizedRoles = roles;
    }

    public java.security.Principal getUserPrincipal()
    {
        if (userPrincipal == null)
            return null;
        if (servletPrincipal == null)
        {
            final Principal user = userPrincipal;
            // Adapts the stored Principal to java.security.Principal, delegating its name and text
            // to the stored user.
            servletPrincipal = new java.security.Principal()
            {
                public String getName()
                {
                    return user.getName();
                }

                @Override
                public String toString()
                {
                    return user.toString();
                }
            };
        }
        return servletPrincipal;
    }

    public String getRemoteUser()
    {
        return userPrincipal == null ? null : userPrincipal.getName();
    }

    public boolean isUserInRole(String role)
    {
        // Both a user and a realm are needed; the realm receives this request so that it can check
        // the role against it.
        return userPrincipal != null && userRealm != null && userRealm.isUserInRole(userPrincipal, role, this);
    }

    // ---------------------------------------------------------------- request line and headers

    public String getMethod()
    {
        return method;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getScheme()
    {
        return scheme;
    }

    public boolean isSecure()
    {
        // The connector, not the scheme field, decides whether the request counts as secure.
        return connection.getConnector().isConfidential(this);
    }

    public String getRequestURI()
    {
        return uri.getPath();
    }

    public StringBuffer getRequestURL()
    {
        StringBuffer url = new StringBuffer(64);
        int port = getServerPort();
        url.append(getScheme()).append("://").append(getServerName());
        if (!(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme)))
            url.append(':').append(port);
        url.append(getRequestURI());
        return url;
    }

    public String getQueryString()
    {
        return uri.getQuery();
    }

    public String getContextPath()
    {
        return contextPath;
    }

    public String getServletPath()
    {
        return servletPath;
    }

    public String getPathInfo()
    {
        return pathInfo;
    }

    public String getPathTranslated()
    {
        return null;
    }

    public String getHeader(String name)
    {
        return fieldsWrapper.getStringField(name);
    }

    public Enumeration getHeaders(String name)
    {
        Enumeration<String> values = fieldsWrapper.getValues(name);
        // Gives an empty enumeration rather than null when the header is absent.
        return values == null ? EmptyLists.EMPTY_ENUMERATION : values;
    }

    public Enumeration getHeaderNames()
    {
        return fieldsWrapper.getFieldNames();
    }

    public int getIntHeader(String name)
    {
        return (int) fields.getLongField(name);
    }

    public long getDateHeader(String name)
    {
        return fields.getDateField(name);
    }

    public Cookie[] getCookies()
    {
        Vector<Cookie> cookies = new Vector<Cookie>();
        // Pairs are split at both ';' and ','. For example, "$Version=1; a=\"x\", b=2" skips the
        // '$' attribute and yields a=x and b=2.
        Enumeration<String> values = fields.getValues(HttpHeaders.COOKIE, ";,");
        while (values != null && values.hasMoreElements())
        {
            String pair = values.nextElement();
            int eq = pair.indexOf('=');
            // A pair with no '=' or with an empty name is skipped, as is any name starting with
            // '$'.
            if (eq <= 0 || pair.charAt(0) == '$')
                continue;
            String value = pair.substring(eq + 1).trim();
            // Only a value quoted at both ends loses its quotes; a lone quote character is left as
            // it is.
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            try
            {
                cookies.addElement(new Cookie(pair.substring(0, eq).trim(), value));
            }
            catch (IllegalArgumentException e)
            {
                // A name that is not a cookie name is skipped.
            }
        }
        // Null rather than an empty array when no cookie is usable.
        if (cookies.size() == 0)
            return null;
        Cookie[] array = new Cookie[cookies.size()];
        cookies.copyInto(array);
        return array;
    }

    public String getServerName()
    {
        // The wrapper works the name out from the uri and the connection; the port below
        // additionally takes the scheme.
        return fieldsWrapper.getServerName(uri, connection);
    }

    public int getServerPort()
    {
        return fieldsWrapper.getServerPort(uri, connection, scheme);
    }

    public String getRemoteAddr()
    {
        return connection.getEndPoint().getRemoteAddr();
    }

    public String getRemoteHost()
    {
        // Returns the address itself; no name lookup is made.
        return getRemoteAddr();
    }

    public int getRemotePort()
    {
        return connection.getEndPoint().getRemotePort();
    }

    public String getLocalAddr()
    {
        return connection.getEndPoint().getLocalAddr();
    }

    public String getLocalName()
    {
        return connection.getLocalName();
    }

    public int getLocalPort()
    {
        return connection.getLocalPort();
    }

    /**
     * @return the first language of Accept-Language, or the default locale when there is none
     */
    public Locale getLocale()
    {
        // getLocales never returns an empty enumeration, so nextElement here cannot fail.
        return (Locale) getLocales().nextElement();
    }

    /**
     * @return the languages of Accept-Language, best first, or the default locale alone
     */
    public Enumeration getLocales()
    {
        Vector<Locale> locales = new Vector<Locale>();
        Vector<String> languages = fieldsWrapper.qualityList(fields.getValues("Accept-Language", ","));
        for (String language : languages)
        {
            int dash = language.indexOf('-');
            if (language.equals("*"))
                continue;
            // The tag is split at the first dash only: "fr-CA" becomes language "fr" and country
            // "CA", while "en" alone has no country.
            locales.addElement(dash < 0 ? new Locale(language) : new Locale(language.substring(0, dash), language.substring(dash + 1)));
        }
        // With no usable language, including a header that holds only "*", the default locale is
        // the single entry.
        if (locales.size() == 0)
            locales.addElement(Locale.getDefault());
        return locales.elements();
    }

    // ---------------------------------------------------------------- attributes

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames()
    {
        return attributes.keys();
    }

    public void setAttribute(String name, Object value)
    {
        // A null value removes the name, since a Hashtable cannot hold null values.
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    // ---------------------------------------------------------------- content and parameters

    public String getCharacterEncoding()
    {
        if (characterEncoding == null)
            characterEncoding = charsetOf(getContentType());
        return characterEncoding;
    }

    /**
     * @return the charset parameter of a content type, without quotes, or null when it has none
     */
    static String charsetOf(String type)
    {
        int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        if (i < 0)
            return null;
        // The text starts 8 characters after the match, the length of "charset=". For example,
        // "text/html; Charset=\"UTF-8\"; x=y" gives "\"UTF-8\"", then the quotes are removed to
        // leave UTF-8.
        String charset = type.substring(i + 8);
        int end = charset.indexOf(';');
        return (end < 0 ? charset : charset.substring(0, end)).trim().replace("\"", "");
    }

    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
    {
        // The call is ignored once parameters were decoded or the reader was made, since those
        // have already taken their encoding.
        if (parameters != null || reader != null)
            return;
        if (!Charset.isSupported(encoding))
            throw new UnsupportedEncodingException(encoding);
        characterEncoding = encoding;
    }

    public int getContentLength()
    {
        return (int) fields.getLongField(HttpHeaders.CONTENT_LENGTH);
    }

    public String getContentType()
    {
        return fields.getStringField(HttpHeaders.CONTENT_TYPE);
    }

    /**
     * @throws IllegalStateException if getReader was called before
     */
    public ServletInputStream getInputStream() throws IOException
    {
        if (reader != null)
            throw new IllegalStateException("getReader was called before");
        return body();
    }

    private ServletInputStream body()
    {
        if (body == null)
        {
            body = new ServletInputStream()
            {
                // An absent or negative length is treated as 0, so such a body reads as empty at
                // once.
                private int remaining = Math.max(getContentLength(), 0);

                @Override
                public int read() throws IOException
                {
                    // Stops at the declared length so that nothing after the body is read from the
                    // connection; the count drops to 0 when the input ends early.
                    if (remaining <= 0)
                        return -1;
                    int b = in.read();
                    remaining = (b < 0) ? 0 : remaining - 1;
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException
                {
                    if (remaining <= 0)
                        return -1;
                    // Asks for no more than what is left of the body, which keeps the count from
                    // going negative.
                    int n = in.read(b, off, Math.min(len, remaining));
                    remaining = (n < 0) ? 0 : remaining - n;
                    return n;
                }

                @Override
                public int available() throws IOException
                {
                    return Math.min(in.available(), remaining);
                }
            };
        }
        return body;
    }

    /**
     * @throws IllegalStateException if getInputStream was called before
     */
    public BufferedReader getReader() throws IOException
    {
        if (reader == null)
        {
            if (body != null)
                throw new IllegalStateException("getInputStream was called before");
            String encoding = getCharacterEncoding();
            // Falls back to ISO-8859-1 when neither the content type nor setCharacterEncoding
            // names a charset.
            reader = new BufferedReader(new InputStreamReader(body(), encoding == null ? "ISO-8859-1" : encoding));
        }
        return reader;
    }

    /**
     * Reads the parameters once: those of the query, then those of a form body that nobody has
     * read yet.
     */
    private MultiMap<String> getParameters()
    {
        if (parameters == null)
        {
            parameters = new MultiMap<String>();
            decodeTo(uri.getQuery(), parameters);
            String type = getContentType();
            // The form is read only when the body is still untouched; reading it sets body, so a
            // later getReader throws and getInputStream returns an already drained stream.
            if ("POST".equals(method) && body == null && reader == null && type != null
                && type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
            {
                try
                {
                    InputStream form = body();
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] chunk = new byte[512];
                    int n;
                    while ((n = form.read(chunk, 0, chunk.length)) > 0)
                        content.write(chunk, 0, n);
                    // Decoded byte for byte as ISO-8859-1, so the character encoding plays no part
                    // here; only the %XX escapes pass through decodePath.
                    decodeTo(content.toString("ISO-8859-1"), parameters);
                }
                catch (IOException e)
                {
                    // A body cut short gives the parameters read so far.
                }
            }
        }
        return parameters;
    }

    /**
     * Adds the name=value pairs of an url-encoded string (pairs split at '&', '+' for a space,
     * %XX escapes of UTF-8 bytes) to map; a name without '=' has an empty value.
     */
    static void decodeTo(String content, MultiMap<String> map)
    {
        if (content == null)
            return;
        StringTokenizer tok = new StringTokenizer(content, "&");
        while (tok.hasMoreTokens())
        {
            // The '+' is turned into a space before unescaping, so "%2B" still decodes to a
            // literal '+'. For example, "a=1&b&&c=x+y%21" gives a=1, b="" and c="x y!", while the
            // empty token between the ampersands is skipped.
            String pair = tok.nextToken().replace('+', ' ');
            int eq = pair.indexOf('=');
            String name = URIUtil.decodePath(eq < 0 ? pair : pair.substring(0, eq));
            // A pair with an empty name, such as "=v", is dropped.
            if (name.length() > 0)
                map.add(name, eq < 0 ? "" : URIUtil.decodePath(pair.substring(eq + 1)));
        }
    }

    public String getParameter(String name)
    {
        // The first value of the name, as decoded in query-then-body order.
        return getParameters().getValue(name, 0);
    }

    public String[] getParameterValues(String name)
    {
        Vector<String> values = getParameters().getValues(name);
        if (values == null)
            return null;
        String[] array = new String[values.size()];
        values.copyInto(array);
        return array;
    }

    public Enumeration getParameterNames()
    {
        return getParameters().keys();
    }

    public Map getParameterMap()
    {
        // A fresh map with fresh arrays is built on each call, so changing it does not touch the
        // parameters.
        Hashtable<String, String[]> map = new Hashtable<String, String[]>();
        Enumeration<String> names = getParameters().keys();
        while (names.hasMoreElements())
        {
            String name = names.nextElement();
            map.put(name, getParameterValues(name));
        }
        return map;
    }

    // ---------------------------------------------------------------- sessions

    public String getRequestedSessionId()
    {
        Cookie[] cookies = getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++)
        {
            // The first cookie with the session name wins; ids are only looked for in cookies,
            // which is why the URL variants return false.
            if (AbstractSessionManager.SESSION_COOKIE.equals(cookies[i].getName()))
                return cookies[i].getValue();
        }
        return null;
    }

    public boolean isRequestedSessionIdValid()
    {
        String id = getRequestedSessionId();
        return id != null && sessionManager != null && sessionManager.getSession(id) != null;
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        return getRequestedSessionId() != null;
    }

    public boolean isRequestedSessionIdFromURL()
    {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl()
    {
        return false;
    }

    public HttpSession getSession()
    {
        return getSession(true);
    }

    /**
     * Finds the session named by the request's session cookie, or makes a new one when create is
     * set; outside a web application there is none.
     *
     * @throws IllegalStateException if a new session is needed once the response is committed
     */
    public HttpSession getSession(boolean create)
    {
        // A cached session is reused only while the manager still holds it valid; otherwise it is
        // looked up again.
        if (session != null && sessionManager.isValid(session))
            return session;
        session = null;
        // Without a context, and therefore without a session manager, there is never a session.
        if (sessionManager == null)
            return null;
        String id = getRequestedSessionId();
        if (id != null)
            session = sessionManager.getSession(id);
        if (session == null && create)
        {
            Response response = connection.getResponse();
            // A new session needs its cookie in the response head, which can no longer change once
            // it has been sent.
            if (response.isCommitted())
                throw new IllegalStateException("Response committed");
            session = sessionManager.newSession();
            // The cookie is scoped to the context path and marked according to whether the request
            // is secure.
            response.addCookie(sessionManager.getSessionCookie(session, contextPath, isSecure()));
        }
        return session;
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        return null;
    }

    public String getRealPath(String path)
    {
        return null;
    }

    @Override
    public String toString()
    {
        return method + " " + uri + " " + protocol;
    }
}
