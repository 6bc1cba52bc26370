/*
 * Gives the rest of the runtime one shared object through which it reaches card-manager data
 * (applications, bundles, descriptors, redirect tables, port map), checks client and user roles,
 * and finds proxy classes for shareable objects. Most methods resolve an application URI,
 * application id or firewall id through Application.lookup, ApplicationImpl or
 * ApplicationBundleImpl, then read from or delegate to that object or to
 * SecureCommunicationInfoRegistry. instantiateJCSystemAccessor must run before getJCSystemAccessor
 * returns anything but null. isClientInRole tries declared client URIs, then protection domain
 * names, then a cached authorization, then a sign-and-verify test built from getKeys, getKeyTypes,
 * canBePaired and isKeyPairMatched. proxyLookup picks package and class loader, loadProxyClass
 * tries an exact then a wider interface match, and findProxy probes numbered classes using
 * SIListsMatch.
 */
package com.sun.javacard.util;

import com.sun.javacard.ClassicLibraryClassLoader;
import com.sun.javacard.ContextManager;
import com.sun.javacard.Logger;
import com.sun.javacard.appletcontainer.APDUDispatcher;
import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.cm.impl.ApplicationImpl;
import com.sun.javacard.cm.impl.ApplicationModule;
import com.sun.javacard.cm.impl.jcad.JCPlatformAppDesc;
import com.sun.javacard.cm.impl.jcrd.ClientRole;
import com.sun.javacard.cm.impl.jcrd.JCRuntimeDesc;
import com.sun.javacard.cm.impl.jcrd.ModuleInfo;
import com.sun.javacard.cm.impl.jcrd.UserRole;
import com.sun.javacard.cm.impl.wad.WebAppDesc;
import com.sun.javacard.cm.registries.SecureCommunicationInfoRegistry;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.jcre.JCRuntime;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;
import com.sun.javacard.spi.security.ProtectionDomain;
import com.sun.midp.pki.X509Certificate;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.Shareable;
import javacard.framework.SystemException;
import javacard.security.CryptoException;
import javacard.security.Key;
import javacard.security.Signature;

import lorvozo.facilities.EventNotificationListener;
import lorvozo.facilities.ServiceFactory;
import lorvozo.facilities.ServiceRegistry;
import lorvozo.framework.Authenticator;
import lorvozo.framework.ClassicSIOProxy;
import lorvozo.security.CredentialManager;
import lorvozo.spi.security.CryptoProvider;

import javax.microedition.pki.Certificate;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.WebConnector;
import org.mortbay.jetty.WebServer;
import org.mortbay.jetty.security.SslSocketConnector;

public class JCSystemAccessor {

    /**
     * The single instance; null until instantiateJCSystemAccessor has run, so getJCSystemAccessor
     * returns null before that.
     */
    static JCSystemAccessor instance;
    
    /**
     * Both registry links are plain references stored by their setters and handed back by their
     * getters; each stays null until its setter is called, and a later set replaces the earlier
     * table.
     */
    private PathLookupTable<ServiceFactory> serviceRegistryLink;
    private PathLookupTable<EventNotificationListener> eventRegistryLink;

    /**
     * Creates the instance only on the first call; later calls leave the existing instance in
     * place, so every caller of getJCSystemAccessor sees the same object.
     */
    public static void instantiateJCSystemAccessor() {
        if (instance == null) {
            instance = new JCSystemAccessor();
            // The new instance goes to NativeMethods.setJCREentry before getJCSystemAccessor can
            // return it.
            NativeMethods.setJCREentry(instance, false);
        }
    }

    /**
     * Private so that instances come only from instantiateJCSystemAccessor.
     */
    private JCSystemAccessor() {
    }

    public static JCSystemAccessor getJCSystemAccessor() {
        return instance;
    }

    /**
     * Maps a registered application to the firewall id of its application group, so all
     * applications in one bundle give the same id; an unregistered URI raises
     * IllegalArgumentException.
     */
    public int getContextIdForAppURI(String appURI)
        throws IllegalArgumentException
    {
	ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
	if (app == null)
	    throw new IllegalArgumentException();
	return ((ApplicationBundleImpl)app.getApplicationGroup()).getFirewallId();
    }

    public int getAppIdForAppURI(String appURI) {
        // lookupApplicationId signals an unknown URI with -1; it is turned into
        // IllegalArgumentException so a caller never gets -1 back as an id.
        int appId = ApplicationImpl.lookupApplicationId(appURI);
        if (appId == -1) {
            throw new IllegalArgumentException();
        }
        return appId;
    }
    
    /**
     * @param appURI
     * @return the PD of application, or null if the application has no
     * application group.
     * @throws IllegalArgumentException if the application is not in the
     * application registry.
     */
    public ProtectionDomain getPDForApp(String appURI) {
	ApplicationBundleImpl appBImpl = null;
        Application app = Application.lookup(appURI);
	if (app == null)
	    throw new IllegalArgumentException();
        appBImpl = (ApplicationBundleImpl)app.getApplicationGroup();

        if ( appBImpl != null){
            // The protection domain comes from the bundle's context, so every application of one
            // bundle gets the same object here.
            return appBImpl.getJCContext().getProtectionDomain();
        } else {
            return null;
        }
    }

    /**
     * @param currentFwId - the firewall id of the caller
     * @param uri - the URI to resolve
     * @return the URI of the application in the caller's group whose namespace
     * contains uri, or null if uri is relative or in the standard namespace
     */
    public String getBaseAppURI(int currentFwId, String uri)
    {
        // Only absolute URIs are resolved: "foo/bar" has no scheme and no leading slash and gives
        // null, while "/foo/bar" or a URI with a scheme goes on.
        if ( !URIUtils.hasScheme(uri) && !uri.startsWith("/") )
            return null;
	// The standard-namespace test and every namespace comparison below work on the normalized
	// form.
	uri = URIUtils.normalize(uri);
	if ( URIUtils.isInStandardNamespace(uri) )
	    return null;
	// Only the caller's own bundle is scanned, and the first application in enumeration order
	// whose namespace contains the URI decides the result.
	Enumeration<Application> apps =
	    ApplicationBundleImpl.getBundleForFwId(currentFwId).getApplications();
	while ( apps.hasMoreElements() ) {
	    ApplicationImpl app = (ApplicationImpl)apps.nextElement();
	    String appURI = app.getAppURI();
	    if ( URIUtils.isInNamespace(uri, appURI) )
		return appURI;
	}
	// A URI outside every application of the group is an error rather than null, which keeps it
	// apart from the relative and standard-namespace cases above.
	throw new IllegalArgumentException("URI not from same application group");
    }

    /**
     * These redirect-table and port-map methods forward unchanged to the static
     * SecureCommunicationInfoRegistry, which holds the tables; nothing is checked here.
     */
    public boolean isContextInRedirectTable(String appContext) {
        return SecureCommunicationInfoRegistry.isContextInRedirectTable(appContext);
    }

    public boolean isContextInStaticRedirectTable(String appContext) {
        return SecureCommunicationInfoRegistry.isContextInStaticRedirectTable(appContext);
    }

    public boolean isContextInDynamicRedirectTable(String appContext) {
        return SecureCommunicationInfoRegistry.isContextInDynamicRedirectTable(appContext);
    }

    /**
     * Used by startNewConnector(ApplicationImpl, int) for connectors on a requested port.
     */
    public void addToRedirectTable(String context, WebConnector conn) {
        SecureCommunicationInfoRegistry.addToRedirectTable(context, conn);
    }

    /**
     * Used by startNewConnector(String) for connectors whose port is chosen when they start.
     */
    public void addToDynamicRedirectTable(String context, WebConnector conn) {
        SecureCommunicationInfoRegistry.addToDynamicRedirectTable(context, conn);
    }

    public void addToPortMap(int port, ApplicationImpl application) {
        SecureCommunicationInfoRegistry.addToPortMap(port, application);
    }

    public int getPortFromContext(String appContext) {
        return SecureCommunicationInfoRegistry.getPortFromContext(appContext);
    }

    public ApplicationImpl getApplicationFromPortMap(int port) {
        return SecureCommunicationInfoRegistry.getApplicationFromPortMap(port);
    }
   
    public String getAppURIFromPortMap(int port) {
        // Gives null when no application is registered for the port.
        ApplicationImpl app = getApplicationFromPortMap(port);
        if (app != null) {
            return app.getAppURI();
        } else {
            return null;
        }
    }

    public String getAppProperty(String appURI, String propName) {
        ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
        return app.getAppProperty(propName);
    }

    /**
     * Maps a numeric application id back to its URI; checkAPDUObjectAccess and processShareable
     * rely on this to go from ids to application records.
     */
    public String getURI(int appId) {
        return ApplicationImpl.getAppURIForAppId(appId);
    }

    public int getCurrentThreadPriority() {
        return Thread.currentThread().getPriority();
    }

    public void interruptThread(Thread th) {
        th.interrupt();
    }

    public Locale createDefaultLocale() {
	// language falls back to "en" when the property is absent.
	String language = JCRuntime.getProperty("user.language", "en");
	String region = JCRuntime.getProperty("user.region", null);
	String country;
	// Country comes from user.region up to its first '_', so a region "GB_x" gives "GB" and a
	// region without '_' is used whole; with no region, user.country is used, and with neither the
	// country is "".
	if ( region != null ) {
	    int i = region.indexOf('_');
	    if ( i >= 0 )
		country = region.substring(0, i);
	    else
		country = region;
	} else
	    country = JCRuntime.getProperty("user.country", "");
	Locale defaultLocale = new Locale(language, country);
 	// The locale is handed to NativeMethods.setJCREentry the same way the singleton is in
 	// instantiateJCSystemAccessor.
 	NativeMethods.setJCREentry(defaultLocale, false);
	return defaultLocale;
    }
    
    /**
     * The caller MUST have checked the appURI caller/server model relationship first.
     */
    public boolean isClientInRole(String appURI, String srvURI, String clientURI, String role, String rsrcURI) {

        // The checks run from cheapest to costliest: declared client URIs, then the client's
        // protection domain names, then a cached authorization, and only then a key
        // sign-and-verify test; the first success returns true.
        ApplicationImpl srvApp = (ApplicationImpl)Application.lookup(appURI);
        ModuleInfo srvModuleInfo = srvApp.getModuleInfo();
        // Check on-card client role
        ClientRole srvOnCardClientRole = srvModuleInfo.getClientRoleByRoleName(role);
        // A role the server module does not declare fails at once, before any other check.
        if (srvOnCardClientRole == null) {
            return false;
        }

        // Check on-card client: URIs
        Vector<String> clientURIs = srvOnCardClientRole.getClientURIs();
        if (clientURIs != null) {
            for (String uri : clientURIs) {
                if (URIUtils.isAIDBasedURI(uri)) {
                    if (uri.equalsIgnoreCase(clientURI)) {
                        Logger.debug("###  isClientInRoleImpl: ClientURI matched server's JCRD Client URIs = " + uri + " ###\n");
                        return true;
                    }
                } else if (uri.equals(clientURI)) {
                    Logger.debug("###  isClientInRoleImpl: ClientURI matched server's JCRD Client URIs = " + uri + " ###\n");
                    return true;
                } else if (uri.endsWith("/*")) {
                    int ndx = uri.length() - 1;
                    String uriPrefix = uri.substring(0, ndx);
                    if (clientURI.startsWith(uriPrefix)) {
                        if (clientURI.length() >= uri.length()) {
                            return true;
                        }
                    }
                }
            }
        }

        // The client application is looked up only after the URI checks fail; it feeds both the
        // domain check and the authorization cache.
        ApplicationImpl clientApp = (ApplicationImpl)Application.lookup(clientURI);

        // Check on-card client: DN
        Vector<String> clientDNs = srvOnCardClientRole.getProtectionDomains();
        if (clientDNs != null) {
            // The client's group domain must be bound to any one of the listed domain names.
            ProtectionDomain clientDomain = ((ApplicationBundleImpl)clientApp.getApplicationGroup()).doGetProtectionDomain();
            for (String dn : clientDNs) {
                if (clientDomain.isBoundToDomain(dn)) {
                    Logger.debug("###  isClientInRoleImpl: Client domain name matched server's JCRD Client PDs = " + dn + " ###\n");
                    return true;
                }
            }
        }

        // Check credentials
        Vector<String> credAliasesVector = srvOnCardClientRole.getAuthCredentials();
        // A role that names no credentials cannot pass once the URI and domain checks have failed,
        // so the crypto path runs only for roles that list credential aliases.
        if (credAliasesVector == null) {
            return false;
        }

        // A duration set on the role overrides the module-wide default; with "access" the cache is
        // neither read nor written, so each call repeats the key test.
        String duration = srvOnCardClientRole.getCredentialAuthDuration();
        if (duration == null) {
            duration = srvModuleInfo.getOnCardClientsCredentialAuthDuration();
        }
        if (!duration.equals("access")) {
            if (srvApp.isClientAlreadyAuthorized(role, clientApp)) {
                return true;
            }
        }        

        // Both managers are resolved with the application, default, then group fallback of
        // lookupCredentialManager; either one missing means false.
        CredentialManager srvCM = lookupCredentialManager(srvURI, CredentialManager.MODE_SIO_SERVER);
        if (srvCM == null) {
            return false;
        }
        CredentialManager clientCM = lookupCredentialManager(clientURI, CredentialManager.MODE_SIO_CLIENT);
        if (clientCM == null) {
            return false;
        }

        String[] credAliases = null;
        if (credAliasesVector != null) {
            credAliases = new String[credAliasesVector.size()];
            credAliasesVector.copyInto(credAliases);
        }
        // Each argument is handed to NativeMethods.transferOwnershipUsingSecondObject with the
        // manager that will receive it, before that manager is called.
        NativeMethods.transferOwnershipUsingSecondObject(credAliases, srvCM);
        // A fresh String is made for each manager, so the object passed to srvCM is not the one
        // passed to clientCM.
        rsrcURI = new String(rsrcURI);
        NativeMethods.transferOwnershipUsingSecondObject(rsrcURI, srvCM);
        Object[] trustedCredentials = srvCM.getTrustedCredentials(credAliases, rsrcURI, CredentialManager.MODE_SIO_SERVER);
        if (trustedCredentials == null) {
            return false;
        }
        
        Key[] srvTrustedKeys = new Key[trustedCredentials.length];
        // Certificate-based PKI impl.
        try {
            // Certificates become their public keys; any failure in that conversion, such as a
            // credential that is neither a Certificate nor a Key, makes the check fail.
            srvTrustedKeys = getKeys(trustedCredentials);
        } catch (Exception e) {
            return false;
        }

        // The client is asked for keys of the types that can pair with the server's trusted keys:
        // the same family for symmetric keys and the private counterpart for public ones.
        String[] srvTrustedKeysKeyTypes = getKeyTypes(srvTrustedKeys);
        NativeMethods.transferOwnershipUsingSecondObject(srvTrustedKeysKeyTypes, clientCM);
        rsrcURI = new String(rsrcURI);
        NativeMethods.transferOwnershipUsingSecondObject(rsrcURI, clientCM);
        Key[] clientKeys = clientCM.getCredentials(srvTrustedKeysKeyTypes, rsrcURI, CredentialManager.MODE_SIO_CLIENT);
        if (clientKeys == null) {
            return false;
        }

        // Every client key is tried against every trusted server key; the first pair that
        // canBePaired accepts and isKeyPairMatched confirms grants the role, and it is cached only
        // when the duration is not "access", with "card-session" passed as true.
        for (Key clientKey : clientKeys) {
            for (Key srvKey : srvTrustedKeys) {
                String sigAlgo = canBePaired(srvKey, clientKey);
                if (sigAlgo != null) {
                    if (isKeyPairMatched(srvKey, clientKey, sigAlgo)) {
                        if (!duration.equals("access")) {
                            srvApp.cacheClientAuthorization(role, clientApp, duration.equals("card-session"));
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Key[] getKeys(Object[] credentials)
        throws Exception
    {
        // The output keeps the input's order and length, one key per credential.
        Key[] keys = new Key[credentials.length];
        // Certificate-based PKI impl.
        int index = 0;
        for (Object credential : credentials) {
            // A Certificate is read as an X509Certificate and yields its public key; anything else
            // is cast to Key, so a value of another type throws and isClientInRole treats that as
            // failure.
            keys[index++] =
                (credential instanceof Certificate) ?
                ((X509Certificate)credential).getPublicKey() :
                (Key)credential;
        }
        return keys;
    }

    /**
     * Builds one type name per recognized key, keeping duplicates and skipping unknown types, so
     * the result can be shorter than the input: keys "AES_x" and "RSA_PUBLIC" give ["AES",
     * "RSA_PRIVATE"].
     */
    private String[] getKeyTypes(Key[] keys) {
        Vector<String> keyTypes = new Vector<String>(8);
        for (Key key : keys) {
            if (key.getTypeName().equals("DES") ||
                key.getTypeName().startsWith("DES_")) {
                keyTypes.addElement("DES");
            } else if (key.getTypeName().equals("AES") ||
                       key.getTypeName().startsWith("AES_")) {
                keyTypes.addElement("AES");
            } else if (key.getTypeName().equals("KOREAN_SEED") ||
                       key.getTypeName().startsWith("KOREAN_SEED_")) {
                keyTypes.addElement("KOREAN_SEED");
            } else if (key.getTypeName().equals("HMAC") ||
                       key.getTypeName().startsWith("HMAC_")) {
                keyTypes.addElement("HMAC");
            } else if (key.getTypeName().equals("RSA_PUBLIC")) {
                keyTypes.addElement("RSA_PRIVATE");
            } else if (key.getTypeName().equals("DSA_PUBLIC")) {
                keyTypes.addElement("DSA_PRIVATE");
            } else if (key.getTypeName().equals("EC_F2M_PUBLIC")) {
                keyTypes.addElement("EC_F2M_PRIVATE");
            } else if (key.getTypeName().equals("EC_FP_PUBLIC")) {
                keyTypes.addElement("EC_FP_PRIVATE");
            }
        }
        String[] _keyTypes = new String[keyTypes.size()];
        keyTypes.copyInto(_keyTypes);
        return _keyTypes;
    }

    /**
     * The client key signs a fixed text and the server key verifies it; verification succeeds only
     * if the two keys belong together, a shared secret for MACs or a public and private half for
     * signatures.
     */
    private boolean isKeyPairMatched(Key srvKey, Key clientKey, String sigAlgo) {
        // The same byte array feeds both signing and verifying in this call, so its encoding only
        // needs to be the same on both sides.
        byte[] origTxt = "client apps authentication".getBytes();

        try {
            // The buffer holds the longest signature of the algorithms that pair keys: an ECDSA or
            // DSA one, two numbers of at most the key's length in DER, takes twice the key's bytes
            // and 9 more; an RSA one is as long as the key, a MAC shorter. sigLen gives the part
            // actually written.
            byte[] signature = new byte[2 * ((clientKey.getSize() + 7) / 8) + 9];
            // The algorithm name comes from canBePaired, and the object returned by CryptoProvider
            // is cast to Signature.
            Signature sig = (Signature)CryptoProvider.getAlgorithmImpl(sigAlgo, false);

            sig.init(clientKey, Signature.MODE_SIGN);
            short sigLen = sig.sign(origTxt, (short)0, (short)origTxt.length, signature, (short) 0);

            sig.init(srvKey, Signature.MODE_VERIFY);
            if (sig.verify(origTxt, (short)0, (short)origTxt.length, signature, (short) 0, sigLen)) {
                Logger.debug("### Key pair is matched ###");
                return true;
            }
            Logger.debug("### Key pair is NOT matched ###");
        } catch (CryptoException ce) {
            Logger.debug("isKeyPairMatched: " + ce);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the signature algorithm to use for a pair, or null if the keys cannot pair.
     * Symmetric families (DES, AES, KOREAN_SEED, HMAC) need the same family on both sides;
     * asymmetric ones need a server public key (matched exactly) and a client private key of the
     * same kind, matched exactly or by a "_" suffix.
     */
    private String canBePaired(Key srvKey, Key clientKey)
    {
        if (srvKey.getTypeName().equals("DES") ||
            srvKey.getTypeName().startsWith("DES_")) {
            if (clientKey.getTypeName().equals("DES") ||
                clientKey.getTypeName().startsWith("DES_")) {
                return "signature.DES_MAC8_ISO9797_M2";
            }
        } else if (srvKey.getTypeName().equals("AES") ||
                   srvKey.getTypeName().startsWith("AES_")) {
            if (clientKey.getTypeName().equals("AES") ||
                clientKey.getTypeName().startsWith("AES_")) {
                return "signature.AES_MAC_128_NOPAD";
            }
        } else if (srvKey.getTypeName().equals("KOREAN_SEED") ||
                   srvKey.getTypeName().startsWith("KOREAN_SEED_")) {
            if (clientKey.getTypeName().equals("KOREAN_SEED") ||
                clientKey.getTypeName().startsWith("KOREAN_SEED_")) {
                return "signature.KOREAN_SEED_MAC_NOPAD";
            }
        } else if (srvKey.getTypeName().equals("HMAC") ||
                   srvKey.getTypeName().startsWith("HMAC_")) {
            if (clientKey.getTypeName().equals("HMAC") ||
                clientKey.getTypeName().startsWith("HMAC_")) {
                return "signature.HMAC_MD5";
            }
        } else if (srvKey.getTypeName().equals("RSA_PUBLIC")) {
            if (clientKey.getTypeName().equals("RSA_PRIVATE") ||
                clientKey.getTypeName().startsWith("RSA_PRIVATE_")) {
                return "signature.RSA_SHA_PKCS1";
            }
        } else if (srvKey.getTypeName().equals("DSA_PUBLIC")) {
            if (clientKey.getTypeName().equals("DSA_PRIVATE") ||
                clientKey.getTypeName().startsWith("DSA_PRIVATE_")) {
                return "signature.DSA_SHA";
            }
        } else if (srvKey.getTypeName().equals("EC_F2M_PUBLIC")) {
            // Both elliptic-curve kinds use the same ECDSA algorithm name; only the key kinds must
            // agree.
            if (clientKey.getTypeName().equals("EC_F2M_PRIVATE") ||
                clientKey.getTypeName().startsWith("EC_F2M_PRIVATE_")) {
                return "signature.ECDSA_SHA";
            }
        } else if (srvKey.getTypeName().equals("EC_FP_PUBLIC")) {
            if (clientKey.getTypeName().equals("EC_FP_PRIVATE") ||
                clientKey.getTypeName().startsWith("EC_FP_PRIVATE_")) {
                return "signature.ECDSA_SHA";
            }
        }
        return null;
    }

    /**
     * The caller MUST have checked the appURI caller/server model relationship first.
     */
    public boolean isUserInRole(String appURI, String role) {

        // A role passes if the current request's user has a session-scope authenticator URI listed
        // for it, or else if the first global holder authenticator found reports it is validated.
        ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
        ModuleInfo moduleInfo = app.getModuleInfo();
        UserRole userRole = moduleInfo.getUserRoleByRoleName(role);
        // An undeclared role or a role with no authenticator URIs fails at once.
        if (userRole == null) {
            return false;
        }

        Vector<String> authURIs = userRole.getAuthURIs();
        if (authURIs == null) {
            return false;
        }

        // Always try current request holder's identity first
        Request curRequest = ContextManager.getCurrentRequest();
        String curUserId = curRequest.getRemoteUser();

        // try session scope first
        if (curUserId != null) {
            Logger.debug("### Current user identity = " + curUserId + " ###\n");
            for (String uri : authURIs) {
                if (isSessionAuthURIForUser(uri, "sio:///standard/auth/user/session/", curUserId) ||
                    isSessionAuthURIForUser(uri, "sio:///standard/auth/holder/session/", curUserId)) {
                    Logger.debug("###  TRY_SESSION ### URI = " + uri + " ###\n");
                    return true;
                }
            }
        }

        // try global scope second
        Logger.debug("### TRY_GLOBAL ###\n");
        // The first global holder URI that resolves to an Authenticator decides; later global URIs
        // are not consulted even if that one is not validated.
        for (String uri : authURIs) {
            if (uri.startsWith("sio:///standard/auth/holder/global/")) {
                Logger.debug("### TRY_GLOBAL ### URI = " + uri +" ###\n");
                Shareable auth = ServiceRegistry.getServiceRegistry().lookup(uri);
                if (auth != null && auth instanceof Authenticator) {
                    return ((Authenticator)auth).isValidated();
                }
            }
        }
        return false;
    }

    private boolean isSessionAuthURIForUser(String uri, String prefix, String userId) {
        if (!uri.startsWith(prefix) || userId.length() == 0) {
            return false;
        }
        // A URI equal to the whole user id also matches, though it must still start with the
        // prefix.
        if (uri.equals(userId)) {
            return true;
        }
        String rest = uri.substring(prefix.length());
        return rest.equals(userId) || rest.startsWith(userId + "/");
    }

    /**
     * Falls back from the application's manager for the mode, to its default-mode manager, to the
     * group's manager; the result can still be null, and an unknown URI gives null.
     */
    public CredentialManager lookupCredentialManager(String appURI, byte mode) {
	ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
        if (app == null) {
            return null;
        }
	// try application scope first
        CredentialManager cm = app.getCredentialManager(mode);
	// try default scope second
	if ( cm == null )
	    cm = app.getCredentialManager(CredentialManager.MODE_DEFAULT);
	// try group scope final.
	if ( cm == null )
	    cm = ((ApplicationBundleImpl)app.getApplicationGroup()).doGetCredentialManager();
	return cm;
    }

    public CredentialManager.SecurityRequirements
    lookupSecurityRequirements(String appURI, byte mode) {
	// Same three-level fallback as lookupCredentialManager, applied to security requirements.
	ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
        if (app == null) {
            return null;
        }
	// try application scope first
        CredentialManager.SecurityRequirements sr = app.getSecurityRequirements(mode);
	// try default scope second
	if ( sr == null )
	    sr = app.getSecurityRequirements(CredentialManager.MODE_DEFAULT);
	// try group scope final.
	if ( sr == null )
	    sr = ((ApplicationBundleImpl)app.getApplicationGroup()).doGetSecurityRequirements();
	return sr;
    }

    public CredentialManager getCredentialManager(String appURI, byte mode) {
        // Unlike lookupCredentialManager, returns only the application-scope value for the exact
        // mode, with no default or group fallback.
        ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
        if (app == null) {
            return null;
        }
        return app.getCredentialManager(mode);
    }

    public CredentialManager.SecurityRequirements
    getSecurityRequirements(String appURI, byte mode) {
        ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
        if (app == null) {
            return null;
        }
        return app.getSecurityRequirements(mode);
    }

    public void setCredentialManager(String appURI, CredentialManager manager, byte mode) {
        // An unknown URI is ignored without error, so nothing is stored.
        ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
        if (app == null) {
            return;
        }
        app.setCredentialManager(manager, mode);
    }

    public void setSecurityRequirements(String appURI, CredentialManager.SecurityRequirements requirements, byte mode) {
        // An unknown URI is ignored without error, so nothing is stored.
        ApplicationImpl app = (ApplicationImpl)Application.lookup(appURI);
        if (app == null) {
            return;
        }
        app.setSecurityRequirements(requirements, mode);
    }

    public boolean isClientAuthRequired(int firewallId, String endpointURI, byte mode) {
	ApplicationBundleImpl appBImpl = null;
        // The id -1 skips the bundle lookup.
        if (firewallId != -1){
            appBImpl = ApplicationBundleImpl.getBundleForFwId(firewallId);
        }
        if (appBImpl == null) {
            assert(false) : "Error looking up current application bundle.";
        }
	// Only web groups can demand client authentication here; every other group type gives false.
	if (appBImpl.getType() != ApplicationGroup.TYPE_WEB) {
            // ### What about typical card apps that use SSL ???
            // ### What about ExtendedApplet apps that use SSL ???
	    return false;
	}

        JCRuntimeDesc jcrd = appBImpl.getJcrd();
        // The answer comes from the runtime descriptor's module named "".
        ModuleInfo moduleInfo = jcrd.getModule("");
        return moduleInfo.isWebClientAuthRequired();
    }

    public boolean isIntegrityRequired(int firewallId, String endpointURI, byte mode) {
	ApplicationBundleImpl appBImpl = null;
        if (firewallId != -1){
            appBImpl = ApplicationBundleImpl.getBundleForFwId(firewallId);
        }
        if (appBImpl == null) {
            assert(false) : "Error looking up current application bundle.";
        }
	if (appBImpl.getType() != ApplicationGroup.TYPE_WEB) {
            // ### What about typical card apps that use SSL ???
            // ### What about ExtendedApplet apps that use SSL ???
	    return false;
	}

        // The flag is read from the web application descriptor of the bundle's module named "".
        ApplicationModule appModule = appBImpl.getAppModule("");
        WebAppDesc webAppDesc = appModule.getWebAppDesc();
        return webAppDesc.isIntegrityRequired();
    }

    public boolean isConfidentialityRequired(int firewallId, String endpointURI, byte mode) {
	ApplicationBundleImpl appBImpl = null;
        if (firewallId != -1){
            appBImpl = ApplicationBundleImpl.getBundleForFwId(firewallId);
        }
        if (appBImpl == null) {
            assert(false) : "Error looking up current application bundle.";
        }
	if (appBImpl.getType() != ApplicationGroup.TYPE_WEB) {
            // ### What about typical card apps that use SSL ???
            // ### What about ExtendedApplet apps that use SSL ???
	    return false;
	}

        // The flag is read from the web application descriptor of the bundle's module named "", as
        // in isIntegrityRequired.
        ApplicationModule appModule = appBImpl.getAppModule("");
        WebAppDesc webAppDesc = appModule.getWebAppDesc();
        return webAppDesc.isConfidentialityRequired();
    }

    public int startNewConnector(String appURI) {
        int port = -1;
        // The connector is put in the dynamic redirect table and on the server before it starts;
        // the port it actually listens on is known only after start, through getLocalPort.
        WebConnector conn = new SslSocketConnector();
        conn.setPort(port);
        addToDynamicRedirectTable(appURI, conn);
        WebServer webServer = WebServer.getWebServer();
        webServer.addDynamicConnector(conn);
        try {
            conn.start();
            // The port map is keyed by that real port, which is also returned; if start throws,
            // the method returns -1.
            port = conn.getLocalPort();

            ApplicationImpl appImpl =
                (ApplicationImpl)Application.lookup(appURI);

            addToPortMap(port, appImpl);
        } catch (Throwable e) {
            // If cannot create a connection for the certain port then throw
            assert(false) : "Unexpected failure starting SSL.";
        }
        return port;
    }

    public int startNewConnector(ApplicationImpl appImpl, int port) {
        WebConnector conn = new SslSocketConnector();
        conn.setPort(port);
        // Connectors on a fixed port go in the static redirect table and are added with
        // addConnector, unlike the dynamic ones in startNewConnector(String).
        addToRedirectTable(appImpl.getAppURI(), conn);
        WebServer webServer = WebServer.getWebServer();
        webServer.addConnector(conn);
        try {
            conn.start();
            // The port map is updated, and the requested port returned, only if start succeeds;
            // a connector that could not start is dropped and -1 returned.
            addToPortMap(port, appImpl);
        } catch (Throwable e) {
            // Both registrations made before start are undone in reverse order.
            SecureCommunicationInfoRegistry.removeFromRedirectTable(appImpl.getAppURI());
            webServer.removeConnector(conn);
            port = -1;
            // If cannot create a connection for the certain port then throw
            assert(false) : "Unexpected failure starting SSL.";
        }
        return port;
    }

    /**
     * The permission must be implied by the protection domain of the application's group;
     * otherwise AccessControlException is thrown with the permission appended to its message.
     */
    public void checkPermissionHelper(String uri, Permission perm)
        throws AccessControlException
    {
        ApplicationBundleImpl appBImpl = null;

	Application app = Application.lookup(uri);
        appBImpl = (ApplicationBundleImpl)
	    app.getApplicationGroup();

        if (appBImpl == null){
            assert(false) : "Error looking up current application.";
        }
        ProtectionDomain pd = appBImpl.getJCContext().getProtectionDomain();

        if (!pd.implies(perm)){
            throw new AccessControlException("permission not granted"+perm);
        }
    }

    public Vector<String> getDynamicallyLoadedClassList(String appURI) {
        Application app = Application.lookup(appURI);
        // Follows application to bundle to the module named by the application to its Java Card
        // application descriptor; null results when that descriptor or its class list is absent.
        ApplicationBundleImpl appBundle =
            (ApplicationBundleImpl)app.getApplicationGroup();
        ApplicationModule appModule =
            appBundle.getAppModule(app.getModuleName());
        JCPlatformAppDesc jcad =
            appModule.getJCAppDesc();
        Vector<String> classList =
            (jcad != null) ? jcad.getDynamicallyLoadedClasses() : null;
        if (classList != null) {
            // Only a non-null list is passed to NativeMethods.transferOwnershipToPreviousContext
            // before being returned.
            NativeMethods.transferOwnershipToPreviousContext(classList);
        }
        return classList;
    }

    public boolean isAppClassic(AID appAID) {
        // The AID is turned into a URI and checked by the String overload, where an unregistered
        // URI gives false.
        String appURI = APDUUtil.getURIForAID(appAID);
        return isAppClassic(appURI);
    }

    public boolean isAppClassic(String appURI) {
        Application app = Application.lookup(appURI);
        if (app == null) return false;
	return (app.getType() == ApplicationGroup.TYPE_CLASSIC_APPLET);
    }

    public boolean isAppWebApp(String appURI) {
        return (Application.lookup(appURI).getType() ==
		ApplicationGroup.TYPE_WEB);
    }

    /**
     *  Check if an Application instance is of type ExtendedApplet
     */
    public boolean isAppExtendedApplet(String appURI) {
        return (Application.lookup(appURI).getType() ==
		ApplicationGroup.TYPE_EXTENDED_APPLET);
    }

    public void setServiceRegistry(PathLookupTable<ServiceFactory> registry) {
        this.serviceRegistryLink = registry;
    }
    
    public PathLookupTable<ServiceFactory> getServiceRegistry() {
        return serviceRegistryLink;
    }

    public void setEventRegistry(PathLookupTable<EventNotificationListener> registry) {
        this.eventRegistryLink = registry;
    }

    public PathLookupTable<EventNotificationListener> getEventRegistry() {
        return eventRegistryLink;
    }

    /**
     * Enforced only on APDU dispatcher threads; any other thread passes without a check. On a
     * dispatcher, appId must be the application currently active on its channel, or
     * SystemException ILLEGAL_TRANSIENT is thrown.
     */
    public void checkCODArrayCreation(int appId) {

        Thread ct = Thread.currentThread();

        if ( ct instanceof APDUDispatcher ){
            APDUDispatcher dispatcher = (APDUDispatcher) ct;
            if (appId != dispatcher.getChannelManager().getCurrentAppID() ){
                throw new SystemException(SystemException.ILLEGAL_TRANSIENT);
            }
        }
    }


    /**
     * Four conditions in order, each failure a SecurityException without a message: the thread is
     * an APDU dispatcher, it is inside a process call, the id maps to a URI, and the id is the
     * channel's current application whose state is selectable.
     */
    public void checkAPDUObjectAccess(int currentAppId) throws SecurityException{

        Thread ct = Thread.currentThread();
        if ( !(ct instanceof APDUDispatcher) ){
            throw new SecurityException();
        }

        APDUDispatcher dispatcher = (APDUDispatcher) ct;
        if (!dispatcher.inProcessMethod()){
            throw new SecurityException();
        }

       String appURI = getURI(currentAppId);
       if (appURI == null){
            throw new SecurityException();
       }

       AID appAID = APDUUtil.getAIDForURI(appURI);

       // The empty branch is the passing case; only the else branch throws.
       if (dispatcher.getChannelManager().getCurrentAppID() == currentAppId &&
           AppletMgr.getAppStateForAppWithAID(appAID) ==  PrivAccess.APP_STATE_SELECTABLE){
       } else {
           throw new SecurityException();
       }

    }

    public byte getAssignedChannelImpl() {

        Thread ct = Thread.currentThread();
        if ( ct instanceof APDUDispatcher ){
            APDUDispatcher dispatcher = (APDUDispatcher) ct;
            return dispatcher.getChannelManager().getCurrentChannel();
        }
        // Non-dispatcher threads get channel 0.
        return 0;
    }


    public String getURIImpl(AID aid) {
       // A null AID throws explicitly; the URI is computed for any other AID but returned only if
       // an application is registered under it, else null.
       if (aid == null) throw new NullPointerException();
       String uri = APDUUtil.getURIForAID(aid);
       if (Application.lookup(uri) == null) return null;
       return uri;

    }

    /**
     * When SIO is passed between classic and extended apps, the JCRE shall make
     * sure the classic app gets only classic SIO interface methods and the
     * extended applet gets both classic and extended methods.
     */
    public Shareable processShareable(Shareable sio, boolean calledByClassicApp) {
        // Anything that is not a proxy gives null. When caller and SIO owner are both classic or
        // both not classic, the raw SIO is returned; in the two mixed cases the proxy itself is
        // returned.
        ClassicSIOProxy sioProxy = null;
        if (!(sio instanceof ClassicSIOProxy)) {
            return null;
        }
        sioProxy = (ClassicSIOProxy)sio;
        Shareable containedSIO = sioProxy.getSIO();
        // The owner is found from the SIO's owner id, mapped to a URI and classified by
        // isAppClassic.
        String sioOwnerURI = getURI(NativeMethods.getObjectOwnerId(containedSIO));
        boolean sioOwnedByClassicApp = isAppClassic(sioOwnerURI);
        if (calledByClassicApp && sioOwnedByClassicApp) {
            // pass the raw/actual Shareable object to the client
            return containedSIO;
        }
        if (!calledByClassicApp && !sioOwnedByClassicApp) {
            // pass the raw/actual Shareable object to the server
            return containedSIO;
        }
        // else wrap the Shareable object inside the proxy
        //   to allow calls to only some interface methods
        return (Shareable)sioProxy;
    }

    public ClassicSIOProxy proxyLookup(Shareable sio,
                                       boolean calledByJCRE,
                                       AID classicAppAID)
        throws InstantiationException
    {
        Applet classicApplet;
        String proxyAppPkgName;
        String proxyLibPkgName = null;
        com.sun.javacard.ClassLoader appClassLoader = null;
        com.sun.javacard.ClassLoader classicLibraryClassLoader = null;

        // When called from the runtime, the classic applet comes from its AID, the proxy package
        // is the applet's package plus "/proxy" (package "a/b" gives "a/b/proxy"), and the loader
        // is that of the applet's bundle.
        if (calledByJCRE) {
            // the packages and entry points to be consulted are now those of the Extended Application
            classicApplet = (AppletMgr.findAppTableEntry(classicAppAID)).theApplet;
            String classicAppletPkgName = NativeMethods.getPkgNameForObject(classicApplet);
            proxyAppPkgName = classicAppletPkgName + "/proxy";

            String sioPkgName = NativeMethods.getPkgNameForObject(sio);
            appClassLoader =
                (ApplicationBundleImpl.getBundleForFwId
		 (NativeMethods.objectContext(classicApplet))).getClassLoader();
            // An SIO from a package other than the applet's also enables a second search in that
            // package's "/proxy" subpackage with the classic library loader.
            if (!sioPkgName.equals(classicAppletPkgName)){
                // the packages and entry points to be consulted are now those of the Classic Library
                classicLibraryClassLoader = ClassicLibraryClassLoader.getClassicLibraryClassLoader();
                proxyLibPkgName = sioPkgName + "/proxy";
            }
        }
        else {
            // the packages and entry points to be consulted are now those of the Classic Applet
            classicApplet = AppletMgr.findAppletWithAppId(NativeMethods.getPreviousAppId());
            proxyAppPkgName = NativeMethods.getPkgNameForJCRECaller();
            appClassLoader =
                (ApplicationBundleImpl.getBundleForFwId
		 (NativeMethods.getPreviousContext())).getClassLoader();
        }

        String[] targetInterfaces = NativeMethods.getImplementedSIListForObject(sio);

        // first check for the proxy in the Classic Applet or Extended Applet package
        ClassicSIOProxy proxy = loadProxyClass(proxyAppPkgName, appClassLoader,
                                               targetInterfaces, classicApplet, sio);
        // The library package is searched only when the application package yields no proxy and a
        // library loader was chosen.
        if (proxy == null && classicLibraryClassLoader != null) {
            // if the proxy was not found in the Classic Applet/Extended Applet
            //   package and a Classic Library package is involved,
            //   then check for the proxy in the Classic Library package
            proxy = loadProxyClass(proxyLibPkgName, classicLibraryClassLoader,
                                   targetInterfaces, classicApplet, sio);
        }
        return proxy;
    }

    /**
     * Tries an exact interface match first, then a proxy implementing the target interfaces plus
     * others; a found proxy is bound to the SIO and handed to
     * NativeMethods.transferOwnershipUsingSecondObject with the classic applet.
     */
    private ClassicSIOProxy loadProxyClass(String proxyPkgName,
                                           com.sun.javacard.ClassLoader proxyClassLoader,
                                           String[] targetInterfaces, Object classicApplet,
                                           Shareable sio)
        throws InstantiationException
    {
        // look for an exact match
        ClassicSIOProxy proxy = findProxy(proxyPkgName, proxyClassLoader, targetInterfaces, true);
        if (proxy == null) {
            // look for a proxy implementing the target interfaces and possibly more
            proxy = findProxy(proxyPkgName, proxyClassLoader, targetInterfaces, false);
            if (proxy == null) {
                return null;
            }
        }
        NativeMethods.transferOwnershipUsingSecondObject(proxy, classicApplet);
        proxy.setSIO(sio);
        return proxy;
    }

    private ClassicSIOProxy findProxy(String pkgName,
                                      com.sun.javacard.ClassLoader proxyPkgClassLoader,
                                      String[] targetInterfaces,
                                      boolean exactMatch)
        throws InstantiationException
    {
        // Proxy classes are probed as Proxy1, Proxy2, and so on; the first missing number ends the
        // search, so if Proxy2 is absent Proxy3 is never tried.
        int proxyClassCount = 1;
        String proxyClassName;
        Class klass;
        while (true) {
            proxyClassName = pkgName + "/Proxy" + proxyClassCount;
            try {
                // Slash-separated names become dotted class names: "a/b/proxy/Proxy1" becomes
                // "a.b.proxy.Proxy1".
                proxyClassName = proxyClassName.replace('/', '.');
                NativeMethods.transferOwnershipUsingSecondObject(proxyClassName, proxyPkgClassLoader);
                klass = proxyPkgClassLoader.loadClass(proxyClassName);
            }
            catch (ClassNotFoundException e) {
                // no proxy classes found
                return null;
            }
            
            String[] siListForProxy = NativeMethods.getImplementedSIListForClass(klass);
            // A class with no interface list also ends the search with null rather than moving to
            // the next number.
            if (siListForProxy == null) {
                // no proxy classes found
                return null;
            }
            if (SIListsMatch(targetInterfaces, siListForProxy, exactMatch)) {
                break;
            }
            ++proxyClassCount;
        }
            
        try {
            // The cast sits inside the try, so a class that is not a ClassicSIOProxy, like any
            // instantiation failure, surfaces as InstantiationException.
            return (ClassicSIOProxy)klass.newInstance();
        }
        catch (Exception e) {
            throw new InstantiationException();
        }
    }

    /**
     * Checks that the proxy implements every target interface and, for an
     * exact match, no others
     */
    private boolean SIListsMatch(String[] targetInterfaces,
                                 String[] proxyInterfaces,
                                 boolean exactMatch)
    {
        // Example with targets [A, B]: proxy [A, B] matches both ways, while proxy [A, B, C] fails
        // the exact length test but passes the wider one. Empty targets need an empty proxy list
        // for an exact match and match any list otherwise.
        if (exactMatch && proxyInterfaces.length != targetInterfaces.length) {
            return false;
        }
        for (String interfaceName : targetInterfaces) {
            boolean nameMatch = false;
            for (String proxyInterfaceName : proxyInterfaces) {
                if (interfaceName.equals(proxyInterfaceName)) {
                    nameMatch = true;
                    break;
                }
            }
            if (nameMatch == false) {
                return false;
            }
        }
        return true;
    }

    public Class<?> getClassForName(String className)
        throws ClassNotFoundException
    {
        // Class.forName(String) resolves through the loader that defined this class, not through
        // the application or library loaders used by findProxy.
        return Class.forName(className);
    }

}
