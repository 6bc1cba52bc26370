package lorvozo.security;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.JCSystemAccessor;

import com.sun.javacard.security.AccessController;

import javacard.security.Key;
import javacard.security.PrivateKey;

import lorvozo.framework.JCRuntimePermission;
import lorvozo.framework.JCSystem;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

/**
 * The interface methods of this class are used by java.protocol stack APIs
 * during the handshake messages exchange of handshake protocols of
 * secure communication protocols like HTTPS, TLS and DTLS.
 * <p>
 * The CredentialManager objects are set using {@link CredentialManager#setCredentialManager} method.
 * <p>
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
@SensitiveType(sensitivity = SensitivityValue.INTEGRITY) 
public abstract class CredentialManager {

    /**
     * Default mode to be used by a URL.
     */
    public static final byte MODE_DEFAULT = 0;

    /**
     * Mode constant to be used by a URL with a web server.
     */
    public static final byte MODE_WEB_SERVER = 1;

    /**
     * Mode constant to be used by a URL with GCF string connections
     *  (such as string scheme, socket scheme) as a client.
     */
    public static final byte MODE_GCF_CLIENT = 2;

    /**
     * Mode constant to be used by a URL with GCF string connections
     *  (such as string scheme, socket scheme) as a server.
     */
    public static final byte MODE_GCF_SERVER = 3;

    /**
     * Mode constant to be used by a URL on which a SIO connection is opened as a client.
     */
    public static final byte MODE_SIO_CLIENT = 4;

    /**
     * Mode constant to be used by a URL on which a SIO connection is opened as a server.
     */
    public static final byte MODE_SIO_SERVER = 5;

    /**
     * Get the installed {@link CredentialManager} object for the specified mode for the
     * global scope URL for the application.
     * @return the {@link CredentialManager} object
     * @throws AccessControlException if the caller does not hold the <code>JCRuntimePermission</code>
     * with name <code>credentialManager.get</code>.
     * @exception IllegalArgumentException is thrown if mode is an invalid mode constant.
     */
    public static final CredentialManager getCredentialManager(byte mode) {
	// Valid modes are 0 to 5, MODE_DEFAULT through MODE_SIO_SERVER. A new mode constant would need
	// this bound raised in all four range checks of this class.
	if (mode < MODE_DEFAULT || mode > MODE_SIO_SERVER) {
	    throw new IllegalArgumentException("Invalid mode.");
	}
	// The mode is validated before the permission check, so a caller without the permission still
	// gets IllegalArgumentException for a bad mode.
	AccessController.checkPermission(new JCRuntimePermission("credentialManager.get"));

	// The manager is looked up by the calling application's URI together with the mode, so each
	// application and mode pair has its own entry.
	String appURI = JCSystem.getURI();
	return JCSystemAccessor.getJCSystemAccessor().getCredentialManager(appURI, mode);
    }

    /**
     * Sets a {@link CredentialManager} object for the current scope URL of the current application firewall.
     * <p>
     * If a non-null {@link CredentialManager} object is being set and there is already 
     * a CredentialManager installed for the specified mode for the caller application's
     * global scope URL, then the security manager's <code>checkPermission</code> method will be called with a
     * <code>JCRuntimePermission("credentialManager.set")</code>
     * permission to see if it's ok to modify the CredentialManager.
     * 
     * <p>If the <i>credMgr</i> argument is <code>null</code>, the installed {@link CredentialManager}
     * object for the specified mode is removed.
     * 
     * <p>If there is a security manager, the <code>checkPermission</code> method is called with a
     * <code>JCRuntimePermission("credentialManager.set")</code> permission 
     * to see if it's ok to set the CredentialManager.
     * 
     * @param credMgr a CradentialManager whose default service request and
     * 			exception methods the specified URL will use
     * @throws AccessControlException if the caller does not hold the <code>JCRuntimePermission</code>
     * 			with name <code>credentialManager.set</code>.
     * @exception IllegalArgumentException is thrown if mode is an invalid mode constant.
     */
    public static final void setCredentialManager(CredentialManager credMgr, byte mode) {

	// Same 0 to 5 range as getCredentialManager.
	if (mode < MODE_DEFAULT || mode > MODE_SIO_SERVER) {
	    throw new IllegalArgumentException("Invalid mode.");
	}
	// The permission is checked on every call, including a null credMgr that removes the installed
	// manager.
	AccessController.checkPermission(new JCRuntimePermission("credentialManager.set"));

	String appURI = JCSystem.getURI();
	// A null credMgr is passed through unchanged, and the accessor keys the entry by application
	// URI and mode.
	JCSystemAccessor.getJCSystemAccessor().setCredentialManager(appURI, credMgr, mode);
    }

    /**
     * Get the applicable SecurityRequirements object for a given URL.
     * @return the {@link SecurityRequirements}
     * @exception IllegalArgumentException is thrown if mode is an invalid mode constant.
     */
    public static final SecurityRequirements getSecurityRequirements(byte mode) {
	// Unlike the credential manager accessors, neither requirements method performs a permission
	// check.
	if (mode < MODE_DEFAULT || mode > MODE_SIO_SERVER) {
	    throw new IllegalArgumentException("Invalid mode.");
	}

	// The requirements are kept per application URI and per mode.
	String appURI = JCSystem.getURI();
	return JCSystemAccessor.getJCSystemAccessor().getSecurityRequirements(appURI, mode);
    }

    /**
     * Set a {@link SecurityRequirements} object to be used to guide a URL.
     * @param secRequirements a SecurityRequirements used to guide the current URL
     * @exception IllegalArgumentException is thrown if mode is an invalid mode constant.
     */
    public static final void setSecurityRequirements(SecurityRequirements secRequirements, byte mode) {
	if (mode < MODE_DEFAULT || mode > MODE_SIO_SERVER) {
	    throw new IllegalArgumentException("Invalid mode.");
	}

	// A null secRequirements is passed through unchanged.
	String appURI = JCSystem.getURI();
	JCSystemAccessor.getJCSystemAccessor().setSecurityRequirements(appURI, secRequirements, mode);
    }

    /**
     * Performs the needed checks on the provided certificate chain
     * during the handshake messages exchange.
     * @param chain the chain of certificates to be checked
     * @param authType the name of the public key algorithm used in the
     *        certificate chain
     * @param host the host of the connection to which the <code>chain</code>
     *        is used
     * @param mode the mode used by the corresponding URL
     * @throws CertificateException if the <code>chain</code> is not valid 
     *         or it is expired or revoked or the trust 
     *         could not be established for the <code>chain</code>
     * @throws NullPointerException if <code>chain</code> is null
     * @throws IllegalArgumentException if the supplied <code>chain</code> 
     *         is an empty array, or the <code>authType</code> is an empty 
     *         string or the <code>mode</code> is an invalid mode constant
     */
    public abstract void checkTrusted(Certificate[] chain, String authType, String host, byte mode) throws CertificateException;

    /**
     * Provides the list of accepted root certificate authorities.
     * @param host the host of the connection to which the list is used
     * @param mode the mode used by the corresponding URL
     * @return the list of accepted root certificate authorities.
     * If no accepted certificate authorities exist or this credential
     * manager does not trust or using a self signed certificate for the
     * specified hostname, a zero-length empty array is returned.
     */
    public abstract Certificate[] getAcceptedCertificateIssuers(String host, byte mode);

    /**
     * Selects the person’s certificate corresponding to the supplied list 
     * of accepted certificate issuers and accepted key types.
     * @param keyType the accepted key types
     * @param issuers the accepted certificate issuers
     * @param host the host of the connection to which the certificate is used
     * @param mode the mode used by the corresponding URL
     * @return the certificate chain corresponding to the chosen person’s certificate. If 
     * no matching person certificate exists in the repository or this credential manage 
     * is not the same as this manager or using a self signed certificate for the specified 
     * hostname, null is returned. The first certificate in the returned array is the person 
     * certificate and it must be issued by the specified rootCertIssuer. 
     * The certificate chain continues in a descending order according to the certificate hierarchy.
     * The chain should include all intermediary certificates up to the root certificate.
     */
    public abstract Certificate[] chooseCertificateChain(java.lang.String[] keyType,
	        java.lang.String[] issuers, java.lang.String host, byte mode);

    /**
     * Retrieves the trusted credentials corresponding to the supplied list 
     * of accepted certificate issuers.
     * @param issuers the accepted certificate issuers
     * @param host the host of the connection to which the credentials are used
     * @param mode the mode used by the corresponding URL
     * @return an array of objects containing the desired credentials.
     */
    public abstract Object[] getTrustedCredentials(String[] issuers, 
        String host, byte mode);

    /**
     * Retrieves the key credentials corresponding to the supplied list 
     * of accepted certificate issuers.
     * @param issuers the accepted certificate issuers
     * @param host the host of the connection to which the credentials are used
     * @param mode the mode used by the corresponding URL
     * @return an array of keys containing the desired credentials.
     */
    public abstract Key[] getCredentials(String[] issuers, 
        String host, byte mode);

    /**
     * This method is used by java.protocol stack APIs during the
     * handshake messages exchange of the TLS/DTLS protocol to select
     * the list of pre shared keys acceptable by the person. 
     *
     * The method is called when a server PSK identity hint message is
     * received during the handshake of the TLS/DTLS protocol.
     *
     * @param identityHint the pre shared key identity hint to be used
     *        by the person
     * @param host the host of the connection to which the pre shared
     *        key is used
     * @param mode the mode used by the corresponding URL
     * 
     * @return the pre shared key corresponding to the server pre shared
     *         key identity hint provided or <code>null</code> if there
     *         is no such pre shared key
     */
    public abstract byte[] choosePreSharedKey(String identityHint, String host, byte mode);

    /**
     * This method is used by java.protocol stack APIs during the
     * handshake messages exchange of the TLS/DTLS protocol to select
     * the pre shared key identity hint used by a server.
     *
     * @param host the host of the connection to which the pre shared
     *        key identity hint is used
     * @param mode the mode used by the corresponding URL
     * @return the pre shared key identity hint used by the server
     */
    public abstract String getPSKIdentityHint(String host, byte mode);

    /**
     * This method is used by java.protocol stack APIs during the
     * handshake messages exchange of the TLS/DTLS protocol to select
     * the pre shared key identity used by the person.
     *
     * @param host the host of the connection to which the pre shared
     *        key is used
     * @param identityHint the pre shared key identity hint provided by
     *        the server 
     * @param mode the mode used by the corresponding URL
     * @return the pre shared key identity
     */
    public abstract String getPSKIdentity(String host, String identityHint, byte mode);

    /**
     * Retrieves the person's Private Key corresponding to the supplied
     * person's Certificate
     *
     * @param cert the person's Certificate
     * @param host the host of the connection to which the Private Key
     *        is used
     * @param mode the mode used by the corresponding URL
     * 
     * @return the person's Private Key corresponding to the supplied
     * person's Certificate.
     * If there is no matching key corresponding to the supplied
     * person's certificate, or this credential manage is not the same
     * as the one set on the URL, or using a self signed certificate
     * for the specified hostname, null is returned.
     */
    public abstract PrivateKey getMatchingPrivateKey(Certificate cert, String host, byte mode);

    /**
     * This class encapsulates the information required by a URL to perform
     * a Foundation URI service request.
     */
    @SensitiveType(sensitivity = SensitivityValue.INTEGRITY)
    public static class SecurityRequirements {

	/**
	 * Returns whether client authentication is required for a
	 * given URL and a URI.
	 * @param uriScheme the scheme of the URI of current connection
	 * @param mode the mode for the URL
	 * @return <code>true</code> if client authentication is needed
	 * for the given URL and URI, <code>false</code> otherwise
	 */
	public boolean isClientAuthRequired(String uriScheme, byte mode) {
	    // Only MODE_WEB_SERVER asks the runtime; every other mode reports false without a lookup.
	    if (mode == CredentialManager.MODE_WEB_SERVER) {
		// The lookup is keyed by the context that owns this object, not by the caller's context.
		int context = NativeMethods.objectContext(this);
		return JCSystemAccessor.getJCSystemAccessor().isClientAuthRequired(context, uriScheme, mode);
	    } else {
		return false;
	    }
	}


	/**
	 * Returns whether a secure connection with an authentication of
	 * the data integrity is needed for a given URL type and specified
	 * URI connection.
	 * @param uriScheme the scheme of the URI of current connection
	 * @param mode the mode for the URL
	 * @return <code>true</code> if secure data integrity check is needed for the
	 * given URL and URI, <code>false</code> otherwise
	 */
	public boolean isIntegrityRequired(String uriScheme, byte mode) {
	    // Same rule as isClientAuthRequired: only MODE_WEB_SERVER is looked up.
	    if (mode == CredentialManager.MODE_WEB_SERVER) {
		int context = NativeMethods.objectContext(this);
		return JCSystemAccessor.getJCSystemAccessor().isIntegrityRequired(context, uriScheme, mode);
	    } else {
		return false;
	    }
	}

	/**
	 * Returns whether a secure connection with confidentiality is
	 * needed for a given URL and specified URI connection.
	 * @param uriScheme the scheme of the URI of current connection
	 * @param mode the mode for the URL
	 * @return <code>true</code> if secure confidentiality check is needed for the
	 * given URL and URI, <code>false</code> otherwise
	 */
	public boolean isConfidentialityRequired(String uriScheme, byte mode) {
	    // Same rule as isClientAuthRequired: only MODE_WEB_SERVER is looked up.
	    if (mode == CredentialManager.MODE_WEB_SERVER) {
		int context = NativeMethods.objectContext(this);
		return JCSystemAccessor.getJCSystemAccessor().isConfidentialityRequired(context, uriScheme, mode);
	    } else {
		return false;
	    }
	}

	/**
	 * Returns the list of cipher suites supported by the URL.
	 * @param supportedCipherSuites the cipher suites supported by the platform
	 * @param uriScheme the scheme of the URI of current connection
	 * @param mode the mode for the URL
	 * @return always <code>null</code> in this implementation
	 */
	public String[] chooseCipherSuites(String[] supportedCipherSuites, String uriScheme, byte mode) {
	    // Always null, whatever the arguments, so callers must handle a null result.
	    return null;
	}


    }
}
