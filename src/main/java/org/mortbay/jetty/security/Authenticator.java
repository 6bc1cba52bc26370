package org.mortbay.jetty.security;

import com.sun.javacard.security.Principal;

import java.io.IOException;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

/**
 * One way of authenticating the user of a request, as named by the auth-method of a web
 * application's login-config.
 */
public interface Authenticator
{
    /**
     * Authenticates the user of the request against the realm. When that fails and a response is
     * given, the response is set to ask the client for credentials.
     *
     * @return the user, SecurityHandler.__NOBODY for a page that needs no user, or null when the
     *         request is not authenticated
     */
    public Principal authenticate(UserRealm realm, String pathInContext, Request request, Response response)
        throws IOException;
}
