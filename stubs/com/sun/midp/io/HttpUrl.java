package com.sun.midp.io;

/**
 * Stand-in for the platform's URL parser: splits the part of an address after the scheme
 * (<code>//host:port/path?query#fragment</code>) into its fields.
 */
public class HttpUrl {

    /** The scheme, as given. */
    public String scheme;

    /** The text between "//" and the path, or null without "//". */
    public String authority;

    /** The host; null when the authority has none, as in <code>//:80</code>. */
    public String host;

    /** The port, or -1 when none is given. */
    public int port = -1;

    /** The path from its leading '/', or null when there is none. */
    public String path;

    /** The text after '?', or null when there is no '?'. */
    public String query;

    /** The text after '#', or null when there is no '#'. */
    public String fragment;

    /**
     * Parses the part of an address after its scheme.
     *
     * @param protocol the scheme, such as <code>socket</code>
     * @param partialUrl the rest, such as <code>//host:80/path</code>
     * @exception IllegalArgumentException if the port is not a number from 0 to 65535
     */
    public HttpUrl(String protocol, String partialUrl) {
        scheme = protocol;
        String rest = partialUrl;
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        int question = rest.indexOf('?');
        if (question >= 0) {
            query = rest.substring(question + 1);
            rest = rest.substring(0, question);
        }
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            if (slash < 0) {
                slash = rest.length();
            }
            authority = rest.substring(2, slash);
            rest = rest.substring(slash);
            parseAuthority();
        }
        if (rest.length() > 0) {
            path = rest;
        }
    }

    private void parseAuthority() {
        String hostPort = authority.substring(authority.indexOf('@') + 1);
        int colon;
        if (hostPort.startsWith("[")) {
            int close = hostPort.indexOf(']');
            if (close < 0) {
                throw new IllegalArgumentException("Invalid IPv6 address");
            }
            colon = hostPort.indexOf(':', close);
        } else {
            colon = hostPort.lastIndexOf(':');
        }
        String portText = null;
        if (colon >= 0) {
            portText = hostPort.substring(colon + 1);
            hostPort = hostPort.substring(0, colon);
        }
        if (hostPort.length() > 0) {
            host = hostPort;
        }
        if (portText != null && portText.length() > 0) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid port: " + portText);
            }
            if (port < 0 || port > 65535) {
                throw new IllegalArgumentException("Invalid port: " + portText);
            }
        }
    }

    /**
     * Gives the address in a form fit for comparing: scheme and host in lower case, the port left
     * out when it is the default one, and, for a scheme with paths, "/" for a missing path.
     *
     * @param defaultPort the default port of the scheme, or -1 if it has none
     * @param supportsPath whether the scheme has a path, query and fragment
     * @return the normalized address, such as <code>socket://host:80</code>
     */
    public String normalize(int defaultPort, boolean supportsPath) {
        StringBuffer sb = new StringBuffer(scheme.toLowerCase());
        sb.append("://");
        if (host != null) {
            sb.append(host.toLowerCase());
        }
        if (port >= 0 && port != defaultPort) {
            sb.append(':').append(port);
        }
        if (supportsPath) {
            sb.append(path == null ? "/" : path);
            if (query != null) {
                sb.append('?').append(query);
            }
            if (fragment != null) {
                sb.append('#').append(fragment);
            }
        }
        return sb.toString();
    }
}
