/*
 * Implements a form-style login for Jetty. An unauthenticated request is redirected to the
 * configured login page, and before that its full URL and the roles it needs are saved in the
 * session. A post to any path ending with the security-check suffix is authenticated against the
 * UserRealm with a user name and a credential. The credential comes from a request parameter or
 * from an octet-stream body. On success a JCCredential is cached in the session and the client is
 * redirected to the saved URL. Later requests reuse that cached credential and ask the realm to
 * reauthenticate it. The login and error paths are always let through.
 */
package com.sun.javacard.security;

import com.sun.javacard.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.security.Authenticator;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.util.URIUtil;

// JCAuthenticator
//    - Authentication used for FORM authentication, and for the JC- methods that post their
//      credential the same way.

public class JCAuthenticator implements Authenticator
{
	/**
	 * Session attribute names that carry the landing URL, the cached credential and the saved
	 * roles from the redirect to the login page until the check post.
	 */
	public static final String JC_URI = "com.sun.javacard.URI";
	public static final String JC_AUTHENTICATED = "com.sun.javacard.Auth";
	public static final String JC_AUTHORIZED_ROLES = "com.sun.javacard.Roles";
	public static final String JC_SECURITY_CHECK = "/jc_security_check";
	public static final String JC_USERNAME = "jc_username";
	public static final String JC_AUTH_METHOD_PREFIX = "JC-";
	public static final String JC_CRED_PARAM_PREFIX = "jc_";

	/**
	 * The error and login pages keep any query string for redirects, while the matching paths have
	 * it removed for the comparisons in isLoginOrErrorPage.
	 */
	private String formErrorPage;
	private String formErrorPath;
	private String formLoginPage;
	private String formLoginPath;
	private String credentialParam;
	private String authMethod;
	private String securityCheck;
	private String usernameParam;
	
	public JCAuthenticator(String authMethod)
	{
		// Drops as many leading characters as JC_AUTH_METHOD_PREFIX has (three) and prepends jc_,
		// so "JC-PIN" gives the parameter jc_PIN; authMethod needs at least three characters or
		// substring throws.
		this(authMethod, JC_SECURITY_CHECK, JC_USERNAME,
				JC_CRED_PARAM_PREFIX + authMethod.substring(JC_AUTH_METHOD_PREFIX.length()));
	}

	/**
	 * An authenticator whose login form posts the user name and the credential in the given
	 * parameters to a path ending with securityCheck, as FORM's posts j_username and j_password to
	 * /j_security_check.
	 */
	public JCAuthenticator(String authMethod, String securityCheck, String usernameParam, String credentialParam)
	{
		this.authMethod = authMethod;
		this.securityCheck = securityCheck;
		this.usernameParam = usernameParam;
		this.credentialParam = credentialParam;
	}
	
	public String getAuthMethod()
	{
		return this.authMethod;
	}

	public String getSecurityCheck()
	{
		return this.securityCheck;
	}
	
    /** Sets the login page; the login path is the page without its query.
     */
    public void setLoginPage(String path)
    {
        // A missing leading slash is added, so "login.html" becomes "/login.html".
        if (!path.startsWith("/"))
        {
        	Logger.debug("javacard-login-page must start with /");
            path = "/" + path;
        }
        formLoginPage = path;
        formLoginPath = path;

        // The query is cut only when '?' is past position 0, so "/login?x=1" matches as "/login"
        // but is still redirected to with "?x=1".
        if (formLoginPath.indexOf('?') > 0)
            formLoginPath = formLoginPath.substring(0, formLoginPath.indexOf('?'));
    }
	
    public String getLoginPage()
    {
    	return formLoginPage;
    }
    
    public void setErrorPage(String path)
    {
        // A null or blank path clears both fields, so a failed login then gets a plain 403 instead
        // of a redirect.
        if (path == null || path.trim().length() == 0)
        {
            formErrorPath = null;
            formErrorPage = null;
        }
        else
        {
            if (!path.startsWith("/"))
            {
            	Logger.debug("form-error-page must start with /");
                path = "/" + path;
            }
            formErrorPage = path;
            formErrorPath = path;

            if (formErrorPath != null && formErrorPath.indexOf('?') > 0)
                formErrorPath = formErrorPath.substring(0, formErrorPath.indexOf('?'));
        }
    }
    
    public String getErrorPage()
    {
    	return formErrorPage;
    }
    
    /** Authenticate 
     */
    public Principal authenticate(UserRealm realm, String pathInContext, Request request, Response response) 
         throws IOException
    {
        //Get the the current page, before we get the session
        String uri = pathInContext;
        // Holds the URL to redirect to after a successful check post.
        String nuri=null;

        // Get the session if it exists  
        HttpSession session = request.getSession(response != null);
        Logger.debug("JCAuthenticator------------>1");
        if (session == null)
        	return null;
        Logger.debug("JCAuthenticator------------>2");
        // The check post is matched by suffix, so any path ending with securityCheck is taken as a
        // login submission; this branch always returns null because the answer is a redirect or an
        // error.
        if (uri.endsWith(securityCheck))
        {
            if (response == null)
                return null;
            
            // Get the fields from the request
            JCCredential JC_cred = new JCCredential();
            Logger.debug("hello");
            Object credential;
            // If the parameter is absent and the body is application/octet-stream with a positive
            // length, exactly content-length bytes are read in chunks of up to 4096; for example
            // 5000 bytes are read as 4096 then 904. EOFException is thrown if the stream ends
            // early, and otherwise the credential stays null.
            credential = request.getParameter(credentialParam);
            if (credential == null) {
            	int content_length = request.getContentLength();
            	String content_type = request.getContentType();
            	if (content_length > 0 && 
            		"application/octet-stream".equals(content_type)) {
            		ByteArrayOutputStream content = new ByteArrayOutputStream();
            		InputStream is = request.getInputStream();
            		byte[] chunk = new byte[4096];
            		int remaining = content_length;
            		while (remaining > 0) {
            			int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
            			if (n < 0)
            				throw new EOFException();
            			content.write(chunk, 0, n);
            			remaining -= n;
            		}
            		credential = content.toByteArray();
            	}
            }

            // The roles saved when this client was sent to the login page are put back on the
            // request before the realm sees it.
            @SuppressWarnings("unchecked")
            Vector<String> authorizedRoles = (Vector<String>)session.getAttribute(JC_AUTHORIZED_ROLES);
            request.setAuthorizedRoles(authorizedRoles);
            
            
            // Authenticate 
            JC_cred.authenticate(realm, request.getParameter(usernameParam), credential, request, this.authMethod);
            Logger.debug("JCAuthenticator------------>3");
            //Get the landing page to return to.  
            nuri= (String) session.getAttribute(JC_URI);
            // If no URL was saved, falls back to the context path, or to "/" for the root context.
            if (nuri==null || nuri.length() ==0)
            {
                nuri=request.getContextPath();
                if (nuri.length()==0)
                    nuri="/";
            }
            Logger.debug("JCAuthenticator------------>4");
            if (JC_cred.userPrincipal != null)
            {
                // A principal named "forbidden" gets a 403, and nothing is stored in the session.
                if (JC_cred.userPrincipal.getName().equals("forbidden")) {
                	response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
                	return null;
                }
                Logger.debug("JC authentication OK for " + JC_cred.jcUserName);
            	// The saved roles and URL are cleared so they don't apply to a later login, and
            	// the credential goes under JC_AUTHENTICATED, where the cached-authentication
            	// branch looks for it.
            	session.removeAttribute(JC_AUTHORIZED_ROLES);
            	session.removeAttribute(JC_URI);

            	Logger.debug("JCAuthenticator------------>6");
                request.setAuthType(authMethod);
                request.setUserPrincipal(JC_cred.userPrincipal);
                session.setAttribute(JC_AUTHENTICATED, JC_cred);
                Logger.debug("JCAuthenticator------------>7");
                response.setContentLength(0);
                response.sendRedirect(response.encodeRedirectURL(nuri));
                Logger.debug("JCAuthenticator------------>8");
            }
            else
            {
            	Logger.debug("Java Card Platform authentication FAILED for " + JC_cred.jcUserName + " response status code =" + response.getReason());
                // On failure the saved URL and roles stay in the session, so a retried post still
                // lands on the original page.
                if (formErrorPage==null)
                    response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
                else
                {
                    response.setContentLength(0);
                    response.sendRedirect(response.encodeRedirectURL(URIUtil.addPaths(request.getContextPath(),formErrorPage)));
                }
            }
            return null;
        }

        // Look for cached authentication
        JCCredential JC_cred = (JCCredential)session.getAttribute(JC_AUTHENTICATED); 
        // A null principal means the transient field was lost, so the stored user name and
        // credential are authenticated again. Otherwise the realm is asked to confirm the
        // principal, and it is dropped if the realm refuses.
        if (JC_cred != null) 
        { 
            if (JC_cred.userPrincipal == null)
                JC_cred.authenticate(realm, request);
            else  if (!realm.reauthenticate(JC_cred.userPrincipal))
                JC_cred.userPrincipal = null;

            // Has authentication been revoked?
            if (JC_cred.userPrincipal != null) 
            {
            	Logger.debug("JC Authenticated for " + JC_cred.userPrincipal.getName());
                request.setAuthType(authMethod);
                request.setUserPrincipal(JC_cred.userPrincipal);
                return (JC_cred.userPrincipal);
            } 
            else 
            {
                // Remove authentication with the intention of reauthenticating below
            	session.setAttribute(JC_AUTHENTICATED, null);
            }
        } 

        // if the request is for the login page, allow it (otherwise we loop!)
        if (isLoginOrErrorPage(pathInContext))
        {
            // The login and error pages are served as nobody; redirecting them to the login page
            // would loop.
            return SecurityHandler.__NOBODY;
        }

        // not allowed
        if (response != null) 
        {
			Vector<String> authorizedRoles = request.getAuthorizedRoles();
            session.setAttribute(JC_AUTHORIZED_ROLES, authorizedRoles);
            
            if (request.getQueryString() != null) 
                uri += "?" + request.getQueryString();

            session.setAttribute(JC_URI, request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + URIUtil.addPaths(request.getContextPath(), uri));                
            response.setContentLength(0);
            response.sendRedirect(response.encodeRedirectURL(
                                                  URIUtil.addPaths(request.getContextPath(),
                                                                   formLoginPage)));
        }    
        // Null is returned both after the redirect and when there is no response to redirect with.
        return null;
    }

    public boolean isLoginOrErrorPage(String pathInContext)
    {
        // Exact comparison against the query-stripped paths; a null path never matches.
        return pathInContext != null && (pathInContext.equals(formErrorPath) || pathInContext.equals(formLoginPath));
    }
    
    /**
     * Held in the session as the cached login; it is told when it is bound to or removed from the
     * session.
     */
    private static class JCCredential implements HttpSessionBindingListener
    {
        String jcUserName;
        Object jcCredential;
        /**
         * These transient fields are not serialized, so after the session is restored the
         * principal is null and is rebuilt from the user name and credential.
         */
        transient Principal userPrincipal;
        transient UserRealm realm;
        transient String authMethod;
        
        JCCredential()
        {
        }
        
        void authenticate(UserRealm realm, String user, Object credential, Request request, String authMethod)
        {
            this.jcUserName=user;
            this.jcCredential=credential;
            this.authMethod = authMethod;
            // The realm is kept only on success, so valueUnbound logs out only from a realm that
            // issued the principal.
            this.userPrincipal=realm.authenticate(user,jcCredential,request,authMethod);
            if (this.userPrincipal!=null)
                this.realm=realm;
        }

        void authenticate(UserRealm realm, Request request)
        {
            this.userPrincipal=realm.authenticate(this.jcUserName,this.jcCredential,request, this.authMethod);
            if (this.userPrincipal!=null)
                this.realm=realm;
        }

        public void valueBound(HttpSessionBindingEvent event)
        {}      
        

        /**
         * Runs when the attribute is removed or the session ends, and logs the principal out of
         * its realm if there is one.
         */
        public void valueUnbound(HttpSessionBindingEvent event)
        {
        	Logger.debug("Logout "+jcUserName);
            if (realm!=null && this.userPrincipal!=null)
                realm.logout(this.userPrincipal);
        }      
        
        /**
         * Hash and equality use only the user name and the credential, so two logins with the same
         * pair are equal.
         */
        public int hashCode()
        {
            return this.jcUserName.hashCode()+this.jcCredential.hashCode();
        }
        

        public boolean equals(Object o)
        {
            if (!(o instanceof JCCredential))
                return false;
            JCCredential fc = (JCCredential)o;
            return this.jcUserName.equals(fc.jcUserName) && this.jcCredential.equals(fc.jcCredential);
        }
        

        public String toString()
        {
            return "Cred["+this.jcUserName+"]";
        }
    }

}
