package org.mortbay.jetty;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import org.mortbay.util.URIUtil;

/**
 * The target of a request line, either a path ("/a/b?x=1") or an absolute URI
 * ("http://host:8080/a/b?x=1"), split into its parts.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class HttpURI
{
    private String raw;
    private String host;
    private int port = -1;
    private String path;
    private String query;

    /**
     * @throws IllegalArgumentException if the port of an absolute URI is not a number
     */
    public HttpURI(String uri)
    {
        raw = uri;
        String rest = uri;
        int colon = rest.indexOf("://");
        if (!rest.startsWith("/") && colon > 0)
        {
            rest = rest.substring(colon + 3);
            int slash = rest.indexOf('/');
            int end = slash < 0 ? rest.length() : slash;
            int q = rest.indexOf('?');
            if (q >= 0 && q < end)
                end = q;
            String authority = rest.substring(0, end);
            rest = rest.substring(end);
            int at = authority.lastIndexOf('@');
            if (at >= 0)
                authority = authority.substring(at + 1);
            int portColon = authority.lastIndexOf(':');
            if (portColon >= 0 && authority.indexOf(']', portColon) < 0)
            {
                try
                {
                    port = Integer.parseInt(authority.substring(portColon + 1));
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException("Bad port: " + uri);
                }
                authority = authority.substring(0, portColon);
            }
            host = authority;
            if (rest.length() == 0 || rest.charAt(0) == '?')
                rest = "/" + rest;
        }
        int hash = rest.indexOf('#');
        if (hash >= 0)
            rest = rest.substring(0, hash);
        int q = rest.indexOf('?');
        if (q >= 0)
        {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        path = rest;
    }

    /**
     * @return the host of an absolute URI, or null for a path
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @return the port of an absolute URI, or -1 when none is given
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @return the path, still encoded
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the path with its %XX escapes decoded
     */
    public String getDecodedPath()
    {
        return URIUtil.decodePath(path);
    }

    /**
     * @return the part after '?', or null when there is none
     */
    public String getQuery()
    {
        return query;
    }

    @Override
    public String toString()
    {
        return raw;
    }
}
