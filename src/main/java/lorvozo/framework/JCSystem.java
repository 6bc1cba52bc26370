package lorvozo.framework;

import com.sun.javacard.Logger;
import com.sun.javacard.cm.impl.ApplicationBundleImpl;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.spi.cardmgmt.Application;
import com.sun.javacard.spi.security.ProtectionDomain;
import com.sun.javacard.util.APDUUtil;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.javacard.util.URIUtils;

import java.security.AccessControlException;
import com.sun.javacard.security.AccessController;

import javacard.framework.AID;
import javacard.framework.Shareable;

/**
 * The JCSystem class contains system methods for querying application
 * URIs, properties and roles, and for transferring object ownership between
 * application contexts.
 * 
 * @see AID
 */

@TransactionType(TransactionTypeValue.NOT_SUPPORTED)

public final class JCSystem {

	/* constants declaration */

	/**
	 * Time accuracy constant: the current time is accurate.
	 * 
	 * @see #getCurrentTimeAccuracy()
	 * 
	 */
	public static final byte TIME_ACCURATE = 1;

	/**
	 * Time accuracy constant: time differences are accurate.
	 * 
	 * @see #getCurrentTimeAccuracy()
	 * 
	 */
	public static final byte TIME_DELTA_ACCURATE = 2;

	/**
	 * Time accuracy constant: time differences are accurate to a minimum.
	 * 
	 * @see #getCurrentTimeAccuracy()
	 * 
	 */
	public static final byte TIME_DELTA_MIN_ACCURATE = 3;

	/**
	 * Returns the AID object for the application instance with the specified URI.
	 * 
	 * @param applicationURI
	 *            - the application's URI
	 * @return AID object containing AID for application URI or <code>null</code> if 
	 * 		there is no application with such URI.
	 * @throws IllegalArgumentException
	 *             if the application URI is not a valid AID URI
	 * @throws NullPointerException
	 *             if the application URI is null
	 */
	public static AID getAID(String applicationURI) {
		if(applicationURI == null){
			throw new NullPointerException();
		}
		if (!APDUUtil.isValidAID(applicationURI)) {
			throw new IllegalArgumentException();
		}
		if(Application.lookup(applicationURI) == null){
			return null;
		}
		return APDUUtil.getAIDForURI(applicationURI);
	}

	
	
	/**
	 * Returns the property value for the property name passed to it.
	 * <p>
	 * If the applicationURI is <code>null</code>, it is assumed that the
	 * caller is looking for a property of the application instance it is in.
	 * 
	 * @param property
	 *            - the name of the property in the application descriptor.
	 * @param applicationURI
	 *            - the application URI. If <code>null</code>, default
	 *            parameter is the URI of the current executing context.
	 * @return String value of the property
	 * @throws NullPointerException
	 *             if the name passed is <code>null</code>.
	 */
	public static String getAppProperty(String property, String applicationURI) {
		
		if (property == null) {
			throw new NullPointerException();
		}

		if (applicationURI != null)  {

			short currentContext = NativeMethods.getCurrentContext();
			// Get base URI for remote application
			applicationURI = JCSystemAccessor.getJCSystemAccessor()
					.getBaseAppURI(currentContext, applicationURI);

		}
		if (applicationURI == null) {
			// Target applet is the same as current applet
			applicationURI = getURI();
		}
		
		return JCSystemAccessor.getJCSystemAccessor().getAppProperty(applicationURI,
				property);
	}

	/**
	 * Get the calling context application URI.
	 * 
	 * @return the current application URI if the SIO was called from the same
	 *         context, otherwise the URI of the previous application context
	 * 
	 */

	public static String getClientURI() {
		if (NativeMethods.isSICalledFromSameContext())
			return getURI();
		else
			return getPreviousURI();
	}

	/**
	 * Get the SIO server's URI.
	 * 
	 * @param sio
	 *            SIO interface for which the server's URI is returned
	 * @return returns application URI that owns <code>sio</code>
	 * @throws NullPointerException
	 *             if the sio parameter is null
	 */

	public static String getServerURI(Shareable sio) {
		if (sio == null)
			throw new NullPointerException();
		int appId = NativeMethods.getObjectOwnerId(sio);
		return JCSystemAccessor.getJCSystemAccessor().getURI(appId);
	}

	/**
	 * Gets the application's URI.
	 * 
	 * <p>
	 * The implementation of this method does not normalize the returned URI.
	 * 
	 * @return returns application URI that owns the current context
	 */
	public static String getURI() {
		int appId = NativeMethods.getCurrentAppId();
		return JCSystemAccessor.getJCSystemAccessor().getURI(appId);
	}

	/**
	 * Gets the application URI for the specified AID.
	 *
	 * @param aid
	 *            the AID of the application
	 * @return the URI of the application with the given AID
	 */
	public static String getURI(AID aid) {
		return JCSystemAccessor.getJCSystemAccessor().getURIImpl(aid);
	}

	/**
	 * Get the previous application context URI.
	 * 
	 * @return the URI associated with the last caller context application that
	 *         invoked into the current application context
	 */
	public static String getPreviousURI() {
		int clientAppId = NativeMethods.getPreviousAppId();
		return JCSystemAccessor.getJCSystemAccessor().getURI(clientAppId);
	}

	/**
	 * Determines if the client represented by the client URI is
	 * in the specified logical role.
	 * 
	 * @param roleName -
	 *            the name of the role
	 * @param resourceURI -
	 *            an absolute URI of a resource within the application
	 *            being accessed
	 * @throws NullPointerException
	 *             -if the <code>roleName</code> or <code>resourceURI</code> is
	 *             <code>null</code>.
	 * @throws IllegalArgumentException
	 *             if <code>resourceURI</code> has no scheme
	 * @return <code>false</code> if there is no client, <code>true</code> if
	 *         the client is the current application, otherwise whether the
	 *         client is in the specified role
	 */
	public static boolean isClientInRole(String roleName, String resourceURI) {
		if (roleName == null) {
			throw new NullPointerException();
		}
		if (resourceURI == null) {
			throw new NullPointerException();
		}
		if (!URIUtils.hasScheme(resourceURI)) {
			throw new IllegalArgumentException(
					"Absolute resource URI required.");
		}
		resourceURI = URIUtils.normalize(resourceURI);
		// Get base URI for remote application
		short currentContext = NativeMethods.getCurrentContext();
		String appURI = JCSystemAccessor.getJCSystemAccessor().getBaseAppURI(
				currentContext, resourceURI);

		if (appURI == null)
			appURI = getURI();
		String srvURI = getURI();
		String clientURI = getClientURI();
		if (clientURI == null)
			return false;
		if (clientURI.equals(getURI()))
			return true;

		return JCSystemAccessor.getJCSystemAccessor().isClientInRole(appURI,
				srvURI, clientURI, roleName, resourceURI);
	}

	/**
	 * Tests whether or not a specified object is transferable.
	 * 
	 * @param object
	 *            the object to test
	 * @return <code>true</code> if the object is transferable;
	 *         <code>false</code> otherwise.
	 * @throws NullPointerException
	 *             if the object parameter is <code>null</code>.
	 */
	public static boolean isTransferable(Object object) {
		if (object == null) {
			throw new NullPointerException();
		}
		return NativeMethods.isTransferrable(object);
	}

	/**
	 * Tests whether or not a the current user has the specified role in the
	 * context of a target application context.
	 * <p>
	 * If the applicationURI passed in is <code>null</code>, the application
	 * instance of the caller is used.
	 *
	 * @param role
	 *            - the role for which the user compared to
	 * @param applicationURI
	 *            the application URI
	 * @return <code>true</code> if actual user is in the desired
	 *         <code>role</code>, or <code>false</code> otherwise.
	 * @throws NullPointerException
	 *             if <code>role</code> is <code>null</code>.
	 */
	public static boolean isUserInRole(String role, String applicationURI) {

		if (role == null) {
			throw new NullPointerException();
		}
		
		if (applicationURI != null)  {
			short currentContext = NativeMethods.getCurrentContext();
			// Get base URI for remote application
			applicationURI = JCSystemAccessor.getJCSystemAccessor()
					.getBaseAppURI(currentContext, applicationURI);

		}
		if (applicationURI == null) {
			// Target applet is the same as current applet
			applicationURI = getURI();
		}		
		return JCSystemAccessor.getJCSystemAccessor().isUserInRole(
				applicationURI, role);

	}

	/**
	 * Transfers the object's ownership to the previous (calling) context.
	 * This method has no effect if a call was issued in the same
	 * context.
	 * <p>
	 * The <code>transfer</code> action of {@link ContextPermission} is checked for
	 * the client URI; if that check fails, it is checked for the name of the
	 * client's protection domain.
	 * 
	 * @see #transferOwnership(Object, Shareable)
	 * @param object
	 *            the object to transfer.
	 * @throws NullPointerException
	 *             when the <code>object</code> is <code>null</code>.
	 * @throws SecurityException 
	 * 				when current context is not permitted to transfer object to 
	 * 		previous context.
	 */
	public static void transferOwnership(Object object) {
		if (NativeMethods.isSICalledFromSameContext())
			return;
		if (object == null)
			throw new NullPointerException();
		int clientAppId = NativeMethods.getPreviousAppId();
		if (clientAppId == 0)
			throw new SecurityException();
		try {
			AccessController.checkPermission(new ContextPermission(getClientURI(), ContextPermission.ACTION_TRANSFER));
		} catch (AccessControlException ace) { // if one cannot transfer ownership to the caller directly
			String pdName = getPDName(getClientURI()); // check against the caller's protection domain instead
			AccessController.checkPermission(new ContextPermission("pd:" + pdName, ContextPermission.ACTION_TRANSFER));
		}
		NativeMethods.transferOwnershipUsingStack(object);
	}

	/**
	 * Gets the protection domain's name for an application instance URI.
	 * @return protection domain name of the application
	 * @throws AssertionError if the application has no application bundle.
	 */
	private static String getPDName(String uri) {
		ApplicationBundleImpl appBImpl = null;
		
		Application app = Application.lookup(uri);		
		appBImpl = (ApplicationBundleImpl) app.getApplicationGroup();
		assert appBImpl != null : "Error looking up current application.";
		ProtectionDomain pd = appBImpl.getJCContext().getProtectionDomain();
		return pd.getName();
	}

	/**
	 * Transfers the object's ownership to the context that owns the given SIO.
	 * <p>
	 * The <code>transfer</code> action of {@link ContextPermission} is checked
	 * for the URI of the application owning the SIO.
	 * 
	 * @param object
	 *            the object to transfer.
	 * @param connectedSio
	 *            the SIO whose owner receives the object
	 * @throws NullPointerException
	 *             When the <code>object</code> or <code>connectedSio</code> is
	 *             equal to <code>null</code>.
	 * @throws SecurityException 
	 * 				If the SIO has no owning application or the current context
	 * 				does not have the required ContextPermission.
	 */
	public static void transferOwnership(Object object, Shareable connectedSio) {
		if(object != null && connectedSio != null){
			int appId  = NativeMethods.getObjectOwnerId(connectedSio);
			if (appId == 0)
				throw new SecurityException();
			String appURI = JCSystemAccessor.getJCSystemAccessor().getURI(appId);
			AccessController.checkPermission(new ContextPermission(appURI, ContextPermission.ACTION_TRANSFER));
			NativeMethods.transferOwnershipUsingSecondObject(object,
					connectedSio);
		}
		else{
			throw new NullPointerException();
		}	
	}

	/**
	 * Transfers the object's ownership to the context of the given application.
	 * <p>
	 * The <code>transfer</code> action of {@link ContextPermission} is first checked
	 * for the application's protection domain, passed as "pd:&lt;pdname&gt;"; if that
	 * check fails, it is checked for the application URI.
	 * 
	 * @param object
	 *            the object to transfer.
	 * @param toAppURI - the URI of application context whose owner this will be.
	 * @throws NullPointerException 
	 * 				If <code>object</code> or <code>toAppURI</code> is <code>null</code>.
	 * @throws SecurityException 
	 * 				If current context doesn't have ContextPermission for transfer action.
	 * @throws IllegalArgumentException 
	 * 			If the provided URI has a scheme.
	 * */
	public static void transferOwnership(Object object, String toAppURI){
		if (object == null || toAppURI == null)
			throw new NullPointerException();
		toAppURI = URIUtils.normalize(toAppURI);
		if(URIUtils.hasScheme(toAppURI))
			throw new IllegalArgumentException("Not an app URI.");
		ProtectionDomain pd;
		Boolean checkWithAppURI = false;
		try {
			pd = JCSystemAccessor.getJCSystemAccessor().getPDForApp(toAppURI); //get the application's protection domain
			Logger.debug("Protection Domain for app in JCSystem.transferOwnership is " + pd);
			AccessController.checkPermission(new ContextPermission("pd:" + pd.getName(), ContextPermission.ACTION_TRANSFER));
		} catch (AccessControlException ace) {
			checkWithAppURI = true;
		}
		if (checkWithAppURI) {
			AccessController.checkPermission(new ContextPermission(toAppURI, ContextPermission.ACTION_TRANSFER));
		}
		int contextId = JCSystemAccessor.getJCSystemAccessor().getContextIdForAppURI(toAppURI);
		int appId = JCSystemAccessor.getJCSystemAccessor().getAppIdForAppURI(toAppURI);
		NativeMethods.transferOwnershiptoContext(object, contextId, appId);
	}

	/**
	 * Returns a copy of a transferable object.
	 * 
	 * @param	object 
	 * 			the object to copy.
	 * @return the copy of the provided object
	 * @throws NullPointerException 
	 * 			when the passed object is null.
	 * @throws IllegalArgumentException
	 *             when the passed object is not transferable.
	 */
	public static <T> T copyTransferable(T object) {

		if (object == null){
			throw new NullPointerException();
		}
		if (!isTransferable(object)) {
			throw new IllegalArgumentException();
		}
		return NativeMethods.copyTransferable(object);
	}

	/**
	 * Returns the accuracy of the current time.
	 * 
	 * @return always {@link #TIME_DELTA_MIN_ACCURATE}.
	 * 
	 */
	public static byte getCurrentTimeAccuracy() {
		return TIME_DELTA_MIN_ACCURATE;
	}

	/**
	 * Requests time synchronization. This implementation does nothing.
	 * 
	 */
	public static void synchronizeTime() {
	}

	/**
	 * JCSystem instances are never used.
	 */
	private JCSystem() {
	}
}
