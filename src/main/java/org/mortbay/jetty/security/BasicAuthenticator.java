/*
 * Checks a request's Basic Authorization header against a realm and, on failure, answers with a
 * 401 challenge naming the realm. The decoded text splits at its first colon into user and
 * password for realm.authenticate, and a returned principal is stored on the request with its auth
 * type.
 */
package org.mortbay.jetty.security;

import com.sun.javacard.security.Principal;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpHeaders;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;

/**
 * HTTP Basic authentication: the client sends "Basic " and the Base64 of "user:password" in the
 * Authorization header, and the password goes to the realm as the credential.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class BasicAuthenticator implements Authenticator
{
    public Principal authenticate(UserRealm realm, String pathInContext, Request request, Response response)
        throws IOException
    {
        String credentials = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The scheme match ignores case, so "basic " is accepted as well.
        if (credentials != null && credentials.regionMatches(true, 0, "Basic ", 0, 6))
        {
            String userPass;
            try
            {
                userPass = new String(java.util.Base64.getDecoder().decode(credentials.substring(6).trim()), "ISO-8859-1");
            }
            catch (IllegalArgumentException e)
            {
                // Bad Base64 becomes empty text, which has no colon and so falls through to the
                // challenge.
                userPass = "";
            }
            int colon = userPass.indexOf(':');
            // A colon at index 0 means an empty user name and is refused; only the first colon
            // splits, so "u:p:q" gives user "u" and password "p:q".
            if (colon > 0)
            {
                Principal user = realm.authenticate(userPass.substring(0, colon), userPass.substring(colon + 1), request, "BASIC");
                if (user != null)
                {
                    request.setAuthType("BASIC");
                    request.setUserPrincipal(user);
                    return user;
                }
            }
        }
        // With a null response the method only returns null and sends no challenge.
        if (response != null)
        {
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"" + realm.getName() + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return null;
    }
}
