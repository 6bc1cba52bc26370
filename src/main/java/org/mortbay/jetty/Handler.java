package org.mortbay.jetty;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Something the web server hands requests to.
 */
public interface Handler
{
    /**
     * Handles the request if it is meant for this handler; a handler that handles it marks the
     * request handled, so a request that no handler takes gets a 404.
     *
     * @param target the decoded path of the request
     */
    public void handle(String target, Request request, Response response)
        throws IOException, ServletException;
}
