package com.sun.javacard.security;

import com.sun.javacard.Logger;
import com.sun.javacard.cm.impl.ApplicationImpl;
import com.sun.javacard.impl.NativeMethods;

import java.util.Hashtable;
import java.util.Vector;

import javacard.framework.Shareable;

import lorvozo.facilities.ServiceRegistry;
import lorvozo.framework.Authenticator;
import lorvozo.framework.JCSystem;
import lorvozo.framework.SharedBioTemplateAuth;
import lorvozo.framework.SharedPINAuth;
import lorvozo.framework.SharedPasswordAuth;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.servlet.http.HttpDigestAuthentication;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.security.DigestAuthenticator;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.servlet.AbstractSessionManager;

/**
 * Implements the UserRealm interface using a SIO (Service Interface Object).
 * A SIO can be served by either the card or the terminal.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class SIOUserRealm implements UserRealm
{
    /*
     * Note these identifiers should be changed when necessary
     * to reflect global uniqueness.
     * cf., a Java card package AID
     */
    // sio:/standard/auth/holder/global/<realmName>/pin
    // sio:/standard/auth/holder/global/<realmName>/password
    // sio:/standard/auth/holder/global/<realmName>/template
    private static final String GLOBAL_HOLDER_AUTH =
        "sio:///standard/auth/holder/global/";

    // sio:/standard/auth/holder/session/<name>/pin
    // sio:/standard/auth/holder/session/<name>/password
    // sio:/standard/auth/holder/session/<name>/template
    private static final String SESSION_HOLDER_AUTH =
        "sio:///standard/auth/holder/session/";

    // sio:/standard/auth/user/session/<name>/pin
    // sio:/standard/auth/user/session/<name>/password
    // sio:/standard/auth/user/session/<name>/template
    private static final String SESSION_USER_AUTH =
        "sio:///standard/auth/user/session/";

    // JC realm name
    private static final String DEFAULT_REALM_NAME = "JCRealm";

    //Prefix when implementers specify their own authentication scheme.
    private static final String JC_AUTH_METHOD_PREFIX = "JC-";
    private String realmName; 

    /*
     * Constructor.
     * @param name This realm name.
     */
    public SIOUserRealm(String name)
    {
        this.realmName = name;
    }

    public void setName(String name)
    {
        this.realmName = name;
    }

    @Override
    public String getName()
    {
        return realmName;
    }

    @Override
    public Principal getPrincipal(String username)
    {
        return null;
    }

    @Override
    public Principal authenticate(String username, Object credentials, Request request, String authMethod)
    {
        Logger.debug("authenticate");
        if (credentials != null) {
            Logger.debug("class is:" +credentials.getClass());
        }
        ServiceRegistry registry = ServiceRegistry.getServiceRegistry();
        String[] authSchemes = getSchemeNames(authMethod);
        if (authSchemes == null) {
           Logger.debug("Unsupported authentication method/scheme: " + authMethod);
           return null;
        }
 
        String authenticatorURI = getAuthenticatorURI(username, authSchemes, request);

        if (authenticatorURI == null) {
            //User is not assigned to an appropriate role (pin, password, template)
            Logger.debug("user not in role");
            return null;
        }
        if (authenticatorURI.startsWith("sio:///standard/auth/holder/") &&
                                               !isTrustedClient(request)) {
            // Applications running on the Java Card platform
            // when acting as a web server should not be able to access
            // card holder SIO URIs such as sio://standard/auth/holder/global/ via
            // a web browser running in a terminal; because the client
            // could spawn an activity to prompt the user to enter
            // a PIN and reuse it to perform local privileged operations.
            Logger.debug("card holder cant be remote");
            return null;
        }

        // Look up the authenticator URI
        Shareable authenticator = registry.lookup(authenticatorURI);

        // Could not lookup authenticator URI
        if (authenticator == null) {
            Logger.debug("Could not lookup() authenticator URI: " +authenticatorURI);
            return null;
        }
        Logger.debug("authenticator:" +authenticator);

        // Transfer ownership of credential to runtime state of authenticator
        // transferOwnership() only when object is mutable (server URI is non-null) and
        // credential is transferrable (JCSystem.isTransferrable) returns true
        if (JCSystem.getServerURI(authenticator) != null && JCSystem.isTransferable(credentials)) {
            JCSystem.transferOwnership(credentials, authenticator);
        }

        if (credentials instanceof DigestAuthenticator.Digest && authenticator instanceof HttpDigestAuthentication) {
            // Service request for HTTP digest authentication
            DigestAuthenticator.Digest digest = (DigestAuthenticator.Digest) credentials;
            // check for mutability of the authenticator
            if (JCSystem.getServerURI(authenticator) != null) {
                // Fields may be shared with servers and
                //  may be double-crossed
                JCSystem.transferOwnership(digest.username, authenticator);
                JCSystem.transferOwnership(digest.realm, authenticator);
                JCSystem.transferOwnership(digest.method, authenticator);
                JCSystem.transferOwnership(digest.uri, authenticator);
                JCSystem.transferOwnership(digest.nonce, authenticator);
                JCSystem.transferOwnership(digest.nc, authenticator);
                JCSystem.transferOwnership(digest.cnonce, authenticator);
                JCSystem.transferOwnership(digest.qop, authenticator);
                JCSystem.transferOwnership(digest.response, authenticator);
            }
            if (((HttpDigestAuthentication) authenticator).check(
                digest.username,
                digest.realm, digest.method, digest.uri, digest.nonce,
                digest.nc, digest.cnonce, digest.qop, digest.response)) {
                Logger.debug("valid"); 
                return new AuthenticatedUser(username, authenticatorURI);
            }
        } else if (credentials instanceof String && authenticator instanceof SharedPINAuth) {
            // Service request for PIN authentication
            // Note PIN check requires initializing pin object supplied to a byte array.
            byte[] pin = ((String)credentials).getBytes();
            if (((SharedPINAuth) authenticator).check(pin, (short)0, (byte)pin.length)) {
                Logger.debug("valid"); 
                return new AuthenticatedUser(username, authenticatorURI);
            }
        } else if (credentials instanceof String && authenticator instanceof SharedPasswordAuth) {
            // Service password check
            if (((SharedPasswordAuth) authenticator).check(((String) credentials))) {
                Logger.debug("valid"); 
                return new AuthenticatedUser(username, authenticatorURI);
            }
        } else if (credentials instanceof byte[] && authenticator instanceof SharedBioTemplateAuth) {
            // Service request for bio template check
            byte template[] = (byte[]) credentials;
            if (((SharedBioTemplateAuth) authenticator).initMatch(template, (short)0, (short)template.length)
                                   >= 16384) {
                Logger.debug("valid");
                return new AuthenticatedUser(username, authenticatorURI);
            }
        } else if (credentials instanceof String && authenticator instanceof SharedBioTemplateAuth) {
            // Service request for bio template check
            byte template[] = ((String) credentials).getBytes();
            if (((SharedBioTemplateAuth) authenticator).initMatch(template, (short)0, (short)template.length)
                                   >= 16384) {
                Logger.debug("valid");
                return new AuthenticatedUser(username, authenticatorURI);
            }
        }
        else {
            Logger.debug("Authenticator " + authenticatorURI +
                                  "does not support authentication method: " +
                                  authMethod);
        
            return null;
        }
        Logger.debug("invalid");
        return null;
    }

    /**
       Returns the list of authentication method names scheme(s) for a method name.
       One or more authentication methods scheme name is returned.
    */
    private String[] getSchemeNames(String authMethod)
    {
         if (authMethod.equals("BASIC") ||
             authMethod.equals("DIGEST") ||
             authMethod.equals("FORM")) { 
             String[] authSchemes = new String[2];
             authSchemes[0] = "pin";
             authSchemes[1] = "password";
             return authSchemes;
         }  else if (authMethod.startsWith(JC_AUTH_METHOD_PREFIX)) {
             String authScheme = authMethod.substring(JC_AUTH_METHOD_PREFIX.length());
             String[] authSchemes = new String[1];
             authSchemes[0] = authScheme;
             return authSchemes;
         }
         return null;
    }

    /**
       Returns the authenticator URI that matches role(s) and/or
       this realm name and user name.
    */
    private String getAuthenticatorURI(String userName, String[] authSchemes, Request request)
    {
        Hashtable<String, Vector<String>> role2uriMap =
                              ApplicationImpl.getRole2URIMappingTable(request.getContextPath());
        java.util.Vector<String> authorizedRoles =  request.getAuthorizedRoles();
        Logger.debug("SIORealm.getAuthenticatorURI: " + userName + "AuthSchems: " 
                            + authSchemes[0] + ", " + (authSchemes.length > 1? authSchemes[1]:" ") +
                            "authorizedRoles: " + authorizedRoles);

        if (authorizedRoles != null && authorizedRoles.size() > 0) {
            Logger.debug("authorizedRoles" + authorizedRoles);
            for (String role : authorizedRoles) {
                // SIO authenticator URI(s) for a role
                Vector<String> authenticatorURIs =
                    role2uriMap.get(role);
                if (authenticatorURIs !=  null && authenticatorURIs.size() > 0) {
                    // Check each URI with authScheme and username under construction
                    for (String authenticatorURI : authenticatorURIs) {
                        int realmIndex = -1;
                        /* Check first for card holder comparatively
                         * more restrictive entries
                         */
                        if (authenticatorURI.startsWith(GLOBAL_HOLDER_AUTH)) {
                            // index of "<realmName>"
                            realmIndex = GLOBAL_HOLDER_AUTH.length()-1;
                        } else if (authenticatorURI.startsWith(SESSION_HOLDER_AUTH)) {
                                                // index of "<realmName>"
                            realmIndex = SESSION_HOLDER_AUTH.length()-1;
                        } else if (authenticatorURI.startsWith(SESSION_USER_AUTH)) {
                                                // index of "<realmName>"
                            realmIndex = SESSION_USER_AUTH.length()-1;
                        } // other SIO URI(s)
                            
                        if (realmIndex != -1) {
                            // index of "<authScheme>"
                            int authSchemeIndex = authenticatorURI.lastIndexOf('/');
                            if (authSchemeIndex != -1) {
                                // index of "<userName>"
                                int userNameIndex = authenticatorURI.lastIndexOf('/', authSchemeIndex-1);
                                if (userNameIndex != -1) { // check these indices
                                    // check default realm
                                    if (userNameIndex - realmIndex == 0 && realmName.equals(DEFAULT_REALM_NAME)) {
                                        //ok
                                    } else {
                                        // check realm name matching
                                        if ((realmName.length() != (userNameIndex - realmIndex) - 1 ? true:
                                            authenticatorURI.regionMatches(false, realmIndex+1, realmName, 0,
                                                                           realmName.length()) == false))
                                            // realm name did not match
                                            continue; // next URI
                                        //else ok
                                    }
                                    // check user name matching
                                    if (userName.length() != (authSchemeIndex - userNameIndex) - 1 ? true:
                                        authenticatorURI.regionMatches(false, userNameIndex+1, userName, 0,
                                                                       userName.length()) == false)
                                        // user name did not match
                                        continue; // next URI
                                    // else user name matched
                                    //  check auth scheme
                                    for (String authScheme : authSchemes) {
                                        if (authenticatorURI.regionMatches(false, authSchemeIndex+1, authScheme, 0,
                                            authScheme.length()) && 
                                            authScheme.length()  == (authenticatorURI.length() - (authSchemeIndex+1))) {
                                            // Found corresponding role and user name and authentication scheme;
                                            return authenticatorURI;
                                        }
                                    } // end of loop through auth schemes

                                }// if (userNameIndex != -1)
                            } //if (authSchemeIndex != -1)
                        } //if (realmIndex != -1)
                    } // loop through SIO URIs mapped to a role
                }
            } // loop over all authorized roles
        }
        return null;
    }

    /*
     * Checks whether the global card holder is authenticated.
     * @return <code>True</code> if it finds an authenticated authenticator in the 
     * service registry containing a valid URI with name of this realm;  otherwise false.
     */
    public static boolean isGloballyAuthenticated(Request request, String role)
    {
        int currentContext = NativeMethods.getCurrentContext();
        int currentAppId = NativeMethods.getCurrentAppId();
        try {
            // switch to JCRE context so that static fields in ApplicationImpl class can be accessed.
            NativeMethods.switchContext(0, 0);

            if (isTrustedClient(request) == false) {
                // Applications running on the Java Card platform
                // when acting as a web server should not be able to access
                // SIO URIs such as sio://standard/auth/holder/global/ via
                // a web browser running in a terminal; because the client
                // could spawn an activity to prompt the user to enter
                // a PIN and reuse it to perform local privileged operations.
                return false;
            } 

            Hashtable<String, Vector<String>> role2uriMap = ApplicationImpl.
                              getRole2URIMappingTable(request.getContextPath());
            Logger.debug("role2uri is:" +role2uriMap);
            ServiceRegistry registry = ServiceRegistry.getServiceRegistry();
            Vector<String> authenticatorURIs =
                role2uriMap.get(role);
            if (authenticatorURIs !=  null && authenticatorURIs.size() > 0) {
                for (String authenticatorURI : authenticatorURIs) {
                   // if global card holder auth
                   if (authenticatorURI.startsWith(GLOBAL_HOLDER_AUTH)) {
                        // Return true if registry contains an authenticated authenticator
                        //  with corresponding URI and return false otherwise.
                        try {
                            if (authenticatorURI != null) {
                                Shareable authenticator = registry.lookup(authenticatorURI);
                                if (authenticator != null && authenticator instanceof Authenticator
                                    && ((Authenticator) authenticator).isValidated()) {
                                    // card holder user is authenticated
                                    Logger.debug("Global card holder user (permitted to access the resource) already authenticated.");
                                    return true;
                                } else {
                                    // card holder user not authenticated
                                    return false;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // continue with next authenticator URI
                        }
                    }
                }
                Logger.debug("No global card holder user (permitted to access the resource) already authenticated.");
                return false;
            } else {
                Logger.debug("No global card holder user permitted to access the resource.");
                return false;
            }
        } finally {
            NativeMethods.switchContext(currentContext, currentAppId);
        }
    }

    /**
     * Checks whether a resource designated by a URI is accessible from a web browser.
     * ApplicationRunner is supposed to call this method (or isCardHolderAuthorized) 
     * method at the time of the remote access to 
     * the web application (or an SIO exported by the application).
     * @param request representing a remote access request (e.g., HTTP GET).
     * @return <code>True</code> if it desires that the resource can be accessed 
     * remotely given the authentication and authorization status.
     */
    public boolean isAccessibleFromClient(Request request)
    {
        if (isTrustedClient(request) == false) {
            // Untrusted clients may only access resources that require
            // card holder authorization.
            Vector<String> cardHolderAuthorizationRoles = ApplicationImpl.
                  getCardHolderRolesRequiredForAuthorization(
                                            request.getContextPath());
            if (cardHolderAuthorizationRoles != null &&
                 cardHolderAuthorizationRoles.size() > 0)
                 return true;
            else
                 return false;
        } else {
            /*
             * No restriction for resource access via a web browser running in a trusted IP address.
             */
            return true;
        }
    }

    public boolean isCardHolderAuthorized(Request request)
    {
        Logger.debug("global authorization");
        ServiceRegistry serviceRegistry = ServiceRegistry.getServiceRegistry();
        Hashtable<String, Vector<String>> role2uriMap = ApplicationImpl.
                              getRole2URIMappingTable(request.getContextPath());
        if (isTrustedClient(request) == false) {
            AbstractSessionManager.Session session =
                  (AbstractSessionManager.Session) request.getSession();
                  Logger.debug("Session is:" + session);
            if (session.isSessionAuthorized() == false) { // use cached result
                Logger.debug("Session was not prev. authorized, need to check authorization");
                Vector<String> cardHolderAuthorizationRoles = ApplicationImpl.
                        getCardHolderRolesRequiredForAuthorization(
                                             request.getContextPath());
                Logger.debug("Card holder authorized roles:" +cardHolderAuthorizationRoles);
                if (cardHolderAuthorizationRoles == null) {
                    // not remote accessible; not authorized
                    Logger.debug("Not remotely accessible. Not authorized.");
                    return false;
                }

                // Obtain information from Service Registry on authentication status

                boolean authorized = false;
                if (cardHolderAuthorizationRoles.size() > 0) {
                    for (String cardHolderAuthorizationRole :
                                            cardHolderAuthorizationRoles) {
                        // Returns list of authorizers mapped for a given role
                        Vector<String> authenticatorURIs =
                            role2uriMap.get(
                                              cardHolderAuthorizationRole);
                        if (authenticatorURIs !=  null) {
                            for (String authenticatorURI : authenticatorURIs) {
                                Shareable authenticator = 
                                   serviceRegistry.lookup(authenticatorURI);
                                   Logger.debug("authenticator" + authenticator);
                                if (authenticator instanceof Authenticator) {
                                     Logger.debug("authenticator" + authenticator);
                                    if(((Authenticator) authenticator).
                                       isValidated()) {
                                        // card holder user is authenticated
                                        authorized = true;
                                        break;
                                    }
                                } else {
                                    Logger.debug("no authenticator" + authenticator);
                                } 
                            }// end of loop over authenticator URIs
                        }// end of if (authenticatorURIs !=  null) {
                        if (authorized) break;
                    } // end of loop over roles
                }
                if (!authorized) {
                    Logger.debug("Not authorized.");
                    return false; // not authorized
                }
            }// if session is not prev. authorized
            // caches result in session object
            session.setSessionAuthorized(true); 
        } // not trusted client
        Logger.debug("Authorized.");
        return true;
    }

    /*
      * Return boolean true if this server was called via one
      * of the following:
      *
      * ( -Dtrusted.localhost=YES and the local address )
      *      OR ( -Dtrusted.ip%d=203.0.113.31 where %d is the index )
      */
    private static boolean isTrustedClient(Request request) 
    {
        // Get IP address of client from MyIP field if present and the
        // request was passed on by a component on the local address
        String clientIP = request.getRemoteAddr();
        String forwardedIP = request.getHeader("JC-MyIP");

 	if (forwardedIP != null && clientIP != null
                && clientIP.equals(request.getLocalAddr())) {
          clientIP = forwardedIP;
        }

        assert (clientIP != null) :
             "Expected non-null client IP address.";

        String isLocallyTrusted =
             getSystemProperty("trusted.localhost", "YES");

        if ("YES".equals(isLocallyTrusted)) {
            // Consult trusted.localhost value
            //    trusted.useragent.include == Firefox
            //    trusted.useragent.exclude == MSIE
            if (clientIP.equals(request.getLocalAddr())) {
                String headerValue = new String(request.getHeader("User-Agent"));
                if ((headerValue.
                       indexOf(
                        getSystemProperty("trusted.useragent.includes",
                                          "Firefox")) >= 0) 
                     || headerValue.
                       indexOf("httpunit") >= 0) {
                    if (headerValue.
                       indexOf(
                        getSystemProperty("trusted.useragent.excludes",
                                          "MSIE")) < 0) {
                        return true;
                    }
                } //end of check for useragent header
           } 
           return false;
        } else {
           int i = 0;
           while (true) {
               String trustedIPAddress = System.getProperty("trusted.ip" + i);
               if (trustedIPAddress == null) {
                   return false;
               }
               if (clientIP.equals(trustedIPAddress.trim())) {
                   return true;
               }
               i++;
           } //while
        }
    }

    private static String getSystemProperty(String name, String defaultValue) {
        String str = System.getProperty(name);

        if (str != null) {
            str = str.trim();
            if (str.length() <= 0) {
                str = null;
            }
        }
        if (str == null) {
	    Logger.debug("str was null");
            str = defaultValue;
        }
  	Logger.debug("trusted client is=" + str);
        return str;
    }
 
    // Not implemented
    @Override
    public void disassociate(Principal user)
    {
    }

    @Override
    public Principal pushRole(Principal user, String role)
    {
        return user;
    }

    @Override
    public Principal popRole(Principal user)
    {
        return user;
    }

    @Override
    public boolean reauthenticate(Principal user)
    {
        return ((User) user).isAuthenticated();
    }

    @Override
    public boolean isUserInRole(Principal user,
                                String roleName,
                                Request request)
    {
        if (user == null || !(user instanceof User) ||
              ((User) user).getUserRealm() != this) {
            return false;
        }

        // See if roleName is mapped to a matching SIO URI.
        Hashtable<String, Vector<String>> role2uriMap =  ApplicationImpl.
                              getRole2URIMappingTable(request.getContextPath());

        Vector<String> authenticatorURIs = role2uriMap.get(roleName);
        if (authenticatorURIs != null) {
            return authenticatorURIs.contains(
                                 ((User) user).getAuthenticatorURI());
        } else {
            return false;
        }
    }

    @Override
    public void logout(Principal user)
    {
    }

    /*
     * Inner user class.
     */
    public class User implements Principal
    {
        User()
        {
            NativeMethods.setJCREentry(this, false);
        }
        
        UserRealm getUserRealm()
        {
            return SIOUserRealm.this;
        }

        @Override
        public String getName()
        {
            return "Anonymous";
        }

        public boolean isAuthenticated()
        {
            return false;
        }

        public String getAuthenticatorURI()
        {
            return null;
        }

        @Override
        public String toString()
        {
            return getName();
        }
    }

    /*
     * Inner authenticated user class.
     */
    public class AuthenticatedUser extends User
    {
        private String userName;
        private String authenticatorURI;

        AuthenticatedUser(String userName, String authenticatorURI)
        {
            super();
            this.userName = userName;
            this.authenticatorURI = authenticatorURI;
        }  

        @Override
        public String getName()
        {
            // A new string object must be returned so that
            // its server URI is not the session context (therefore
            // it can be returned to the client).
            if (userName != null) { 
                String str = new String(userName);
                NativeMethods.transferOwnershipToPreviousContext(str); 
                return str;
            } else {
                return userName;
            }
        }

        @Override
        public String getAuthenticatorURI()
        {
            return authenticatorURI;
        }

        @Override
        public boolean isAuthenticated()
        {
            return true;
        }
     }

     /*
      * Inner forbidden user class.
      */
     public class ForbiddenUser extends User
    {
        public ForbiddenUser()
        {
            super();
        }

        @Override
        public String getName()
        {
            return "forbidden";
        }
    }
}
