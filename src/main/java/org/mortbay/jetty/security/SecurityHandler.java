package org.mortbay.jetty.security;

import com.sun.javacard.cm.impl.ApplicationImpl;
import com.sun.javacard.cm.impl.wad.FormLoginConfig;
import com.sun.javacard.cm.impl.wad.LoginConfig;
import com.sun.javacard.cm.impl.wad.SecurityConstraint;
import com.sun.javacard.cm.impl.wad.WebAppDesc;
import com.sun.javacard.cm.impl.wad.WebResourceCollection;
import com.sun.javacard.cm.registries.SecureCommunicationInfoRegistry;
import com.sun.javacard.security.JCAuthenticator;
import com.sun.javacard.security.Principal;
import com.sun.javacard.security.SIOUserRealm;
import com.sun.javacard.util.JCSystemAccessor;

import java.io.IOException;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.handler.ContextHandler;

/**
 * Guards the resources of a web application as its descriptor sets out. A request is let through
 * only when the client may reach the application at all, when it came over a secure port if the
 * application asks for one, and when its user holds a role that the matching security
 * constraints allow.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SecurityHandler
{
    /**
     * The user of a page that needs no authentication, such as a login page.
     */
    public static final Principal __NOBODY = new Principal()
    {
        public String getName()
        {
            return "(no user)";
        }
    };

    private final String appURI;
    private final WebAppDesc webAppDesc;
    private final UserRealm realm;
    private Authenticator authenticator;

    /**
     * @param realms the realms of the server; the login-config's realm-name picks one, the first
     *            when none is named or none has the name
     */
    public SecurityHandler(String appURI, WebAppDesc webAppDesc, Vector<UserRealm> realms)
    {
        this.appURI = appURI;
        this.webAppDesc = webAppDesc;
        LoginConfig login = null;
        if (webAppDesc.getLoginConfigs() != null && webAppDesc.getLoginConfigs().size() > 0)
            login = webAppDesc.getLoginConfigs().lastElement();
        UserRealm chosen = realms.size() > 0 ? realms.elementAt(0) : null;
        for (UserRealm r : realms)
        {
            if (login != null && r.getName().equals(login.getRealmName()))
                chosen = r;
        }
        realm = chosen;

        String method = login == null ? null : login.getAuthMethod();
        if ("BASIC".equals(method))
        {
            authenticator = new BasicAuthenticator();
        }
        else if ("DIGEST".equals(method))
        {
            authenticator = new DigestAuthenticator();
        }
        else if ("FORM".equals(method) || (method != null && method.startsWith(JCAuthenticator.JC_AUTH_METHOD_PREFIX)))
        {
            JCAuthenticator jc = method.equals("FORM")
                ? new JCAuthenticator(method, "/j_security_check", "j_username", "j_password")
                : new JCAuthenticator(method);
            FormLoginConfig form = login.getFormLoginConfig();
            if (form != null)
            {
                jc.setLoginPage(form.getLoginPage());
                jc.setErrorPage(form.getErrorPage());
            }
            authenticator = jc;
        }
    }

    /**
     * Checks the request; when it may not go on, the response is set to say why (an error, a
     * challenge or a redirect).
     *
     * @return true when the request may go on to its servlet
     */
    public boolean check(String pathInContext, Request request, Response response) throws IOException
    {
        request.setUserRealm(realm);
        if (realm instanceof SIOUserRealm)
        {
            SIOUserRealm sio = (SIOUserRealm) realm;
            if (!sio.isAccessibleFromClient(request) || !sio.isCardHolderAuthorized(request))
            {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return false;
            }
        }

        if (!request.isSecure() && (ApplicationImpl.isSecureWebRequired(appURI)
            || webAppDesc.isIntegrityRequired() || webAppDesc.isConfidentialityRequired()))
        {
            // The application's own secure port is used, or one is opened for it.
            int port = SecureCommunicationInfoRegistry.getPortFromContext(appURI);
            if (port == -1)
                port = JCSystemAccessor.getJCSystemAccessor().startNewConnector(appURI);
            if (port <= 0)
            {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return false;
            }
            String query = request.getQueryString();
            response.sendRedirect("https://" + request.getServerName() + ":" + port + request.getRequestURI()
                + (query == null ? "" : "?" + query));
            return false;
        }

        if (authenticator instanceof JCAuthenticator
            && pathInContext.endsWith(((JCAuthenticator) authenticator).getSecurityCheck()))
        {
            // The login form posts its credential here; the authenticator answers with a
            // redirect or an error.
            authenticator.authenticate(realm, pathInContext, request, response);
            return false;
        }

        // Constraints that match combine: any that names no role forbids, any without an
        // auth-constraint lets everyone in, the others allow the union of their roles.
        boolean matched = false;
        boolean open = false;
        boolean forbidden = false;
        Vector<String> roles = new Vector<String>();
        for (SecurityConstraint constraint : webAppDesc.getSecurityConstraints())
        {
            if (!matches(constraint, pathInContext, request.getMethod()))
                continue;
            matched = true;
            if (constraint.getAuthConstraints() == null)
            {
                open = true;
                continue;
            }
            Vector<String> named = constraint.getAuthConstraintRoles();
            if (named == null)
            {
                forbidden = true;
                continue;
            }
            for (String role : named)
            {
                if (role.equals("*") && webAppDesc.getSecurityRoleNames() != null)
                    roles.addAll(webAppDesc.getSecurityRoleNames());
                else
                    roles.addElement(role);
            }
        }
        if (forbidden)
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        if (!matched || open)
            return true;

        // A card holder already authenticated globally for one of the roles needs no login.
        if (realm instanceof SIOUserRealm)
        {
            for (String role : roles)
            {
                if (SIOUserRealm.isGloballyAuthenticated(request, role))
                    return true;
            }
        }

        request.setAuthorizedRoles(roles);
        if (authenticator == null || realm == null)
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        Principal user = authenticator.authenticate(realm, pathInContext, request, response);
        if (user == null)
            return false;
        if (user == __NOBODY)
            return true;
        for (String role : roles)
        {
            if (realm.isUserInRole(user, role, request))
                return true;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    /**
     * @return true when a web resource collection of the constraint covers the path and the
     *         method; a collection that lists no method covers them all
     */
    static boolean matches(SecurityConstraint constraint, String pathInContext, String method)
    {
        Vector<WebResourceCollection> collections = constraint.getWebResourceCollections();
        for (int i = 0; collections != null && i < collections.size(); i++)
        {
            WebResourceCollection collection = collections.elementAt(i);
            if (collection.getHttpMethods() != null && !collection.getHttpMethods().contains(method))
                continue;
            for (String pattern : collection.getUrlPatterns())
            {
                if (ContextHandler.match(pattern, pathInContext) != null)
                    return true;
            }
        }
        return false;
    }
}
