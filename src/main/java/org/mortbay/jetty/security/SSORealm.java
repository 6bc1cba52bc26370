package org.mortbay.jetty.security;

import com.sun.javacard.security.Principal;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

public interface SSORealm

{
    public Credential getSingleSignOn(Request request, Response response);

    /**
     * Stores the principal and credential that getSingleSignOn can later return for a request.
     */
    public void setSingleSignOn(Request request, Response response, Principal principal, Credential credential);

    /**
     * Remove single sign on information.
     * @param sessionId The Session id to remove
     */
    public void clearSingleSignOn(String sessionId);

}
