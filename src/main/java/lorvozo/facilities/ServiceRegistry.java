package lorvozo.facilities;

import com.sun.javacard.cm.impl.SecurityUtil;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.JCSystemAccessor;
import com.sun.javacard.util.PathLookupTable;
import com.sun.javacard.util.URIUtils;

import com.sun.javacard.security.AccessController;
import java.util.Enumeration;
import java.util.Vector;

import javacard.framework.AID;
import javacard.framework.Shareable;

import lorvozo.framework.JCSystem;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Facility for registering and locating services. Each service is identified
 * by a uniform resource identifier (URI).
 * <p>
 * <div class="RFC"> The Java Card
 * Platform <code>sio</code> scheme is only used to identify application
 * accessible services.
 * 
 * The <var>hier-part</var> component of the <code>sio</code> URI
 * identifies modules, facilities and services as well as sub-modules,
 * sub-facilities and sub-services.
 * 
 * <p>
 * The general form of a Java Card platform specific service URI is:
 * <blockquote> <code>sio:[//&lt;module&gt;][/&lt;facility&gt;/&lt;serviceId&gt;[;&lt;parameters&gt;]]*</code>
 * </blockquote> where:
 * 
 * <dl>
 * <dt>&lt;module&gt;
 * <dd>name of a module that acts as a naming authority for the service
 * identifier.
 * <dt>&lt;facility&gt;
 * <dd>name of a service grouping or domain.
 * <dt>&lt;serviceId&gt;
 * <dd>service identifier used to locate the service.
 * <dt>&lt;parameters&gt;
 * <dd>optional parameters that are introduced with a ";" character. The parameters
 * may be: matrix parameters. A matrix parameter has the name &quot;key&quot; followed by an equal
 * sign and a value. Matrix parameter values may be percent-encoded.
 * </dl>
 * 
 * </div>
 * 
 * <b>Service
 * Registration:</b>
 * <p>
 * A visible service must be registered with a unique service ID. 
 * A service that is to be registered must be implemented using a {@link
 * ServiceFactory} call back for service object creation.
 * 
 * <p>Example:
 * <ul>
 * <li><code>/authentication/pin/456</code>
 * <li><code>/authentication/pin/456;options="magic"</code>
 * </ul>  
 * <p>
 * <b>Service
 * Lookup:</b>
 * <p>
 * A service is typically looked up using the <code>lookup()</code> method of
 * the singleton ServiceRegistry object. On success, the lookup method
 * returns a shareable service interface for the service identified by its
 * serviceURI. The shareable service interface is typically stored/used by
 * the client for further interacting with that particular service. The
 * lookup operation is subject to permission check and requires
 * "{@link lorvozo.facilities.ServiceRegistryPermission#ACTION_LOOKUP lookup}"
 * permission. If the permission check fails, a <code>SecurityException</code>
 * is thrown.
 * 
 * @ForwardDeclared
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class ServiceRegistry {
	/**
	 * SIO ROOT URI string.
	 */
	private static final String SIO_ROOT_URI = "sio:///";
	/**
	 * URI for all auth services.
	 */
	public static final String SERVICE_STANDARD_AUTH_URI = SIO_ROOT_URI + "standard/auth/";   
	
	/**
	 * URI for all global holder auth services.
	 */
	public static final String SERVICE_STANDARD_GLOBAL_HOLDER_AUTH_URI = SERVICE_STANDARD_AUTH_URI + "holder/global/";   

	/**
	 * URI for all session holder auth services.
	 */
	public static final String SERVICE_STANDARD_SESSION_HOLDER_AUTH_URI = SERVICE_STANDARD_AUTH_URI + "holder/session/";   

	/**
	 * URI for all session user auth services.
	 */
	public static final String SERVICE_STANDARD_SESSION_USER_AUTH_URI = SERVICE_STANDARD_AUTH_URI + "user/session/";   
	private static final String SIO_SCHEME = "sio";

	/**
	 * Table of service factories denoted by its associated URI.
	 */
	private PathLookupTable<ServiceFactory> registry = new PathLookupTable<ServiceFactory>();

	/**
	 * The singleton ServiceRegistry instance.
	 * 
	 */
	private static ServiceRegistry serviceRegistry = null;

	/**
	 * Obtain a handle to the singleton ServiceRegistry instance.
	 *
	 * @return a handle to the singleton ServiceRegistry instance.
	 */
	public final static synchronized ServiceRegistry getServiceRegistry() {
		if (serviceRegistry == null) {
			serviceRegistry = new ServiceRegistry();
			// Done once, when the single instance is created under the class lock.
			NativeMethods.setJCREentry(serviceRegistry, false); 
		}
		return serviceRegistry;
	}

	/**
	 * Constructor - singleton
	 */
	private ServiceRegistry() {
		// share the registry table with the runtime
		JCSystemAccessor.getJCSystemAccessor()
		.setServiceRegistry(registry);
	}

	/**
	 * Lists the {@link #register registered} {@link ServiceFactory}s owned by
	 * the calling context.
	 *
	 * @return the elements of {@link ServiceFactory}.
	 */
	public synchronized Enumeration<ServiceFactory> list() {
		// Keeps only the factories whose owning context is the calling context.
		Vector<ServiceFactory> factories = new Vector<ServiceFactory>();
		Enumeration<ServiceFactory> enumeration = registry.elements();
		int previousContext = NativeMethods.getPreviousContext() ; 
		while (enumeration.hasMoreElements()) {
			ServiceFactory factory = enumeration.nextElement(); 
			int objectContext = NativeMethods.objectContext(factory) ; 
			if (previousContext == objectContext) {
				factories.addElement(factory);
			}
		}
		// hand the result over to the caller's context
		NativeMethods.transferOwnershipToPreviousContext(factories); 
		return factories.elements();
	}

	/**
	 * Locates the reference to a {@link Shareable} interface object for the
	 * service identified by the specified URI.
	 * 
	 * @param serviceURI
	 *            the service URI.
	 * 
	 * @exception NullPointerException
	 *                if serviceURI is <code>null</code>.
	 * @exception IllegalArgumentException
	 *                if serviceURI is opaque.
	 * @exception SecurityException
	 *                if a security violation occurred.
	 * 
	 * @return the matching <code>Shareable</code> or <code>null</code> if not found.
	 */
	public Shareable lookup(String serviceURI) {
		// Null is passed through unchecked so that doLookup throws the documented
		// NullPointerException.
		if (serviceURI != null)
		{
			NativeMethods.checkPreviousContextAccess(serviceURI);
		}
		return doLookup(serviceURI, null);
	}

	/**
	 * Locates the reference to a {@link Shareable} interface object for the
	 * service identified by the specified URIs.
	 *
	 * @param serverURI the server URI. The serverURI is an application URI of the form
	 *            <code>sio:///com/sun/applet1</code> that identifies a specific applet
	 *            instance.
	 * @param serviceURI the service URI.
	 *
	 * @exception NullPointerException if serviceURI is <code>null</code>.
	 * @exception IllegalArgumentException if the serverURI argument is not an
	 *                application URI or if serviceURI is opaque.
	 * @exception SecurityException if a security violation occurred.
	 *
	 * @return the matching <code>Shareable</code> or <code>null</code> if not found.
	 */
	public Shareable lookup(String serverURI, String serviceURI) {
		if (serverURI != null)
		{
			NativeMethods.checkPreviousContextAccess(serverURI);
		}
		if( serviceURI != null)
		{
			NativeMethods.checkPreviousContextAccess(serviceURI);
		}
		return doLookup(serverURI, serviceURI, null);
	}

	/**
	 * Locates the reference to a Shareable interface object for the
	 * service identified by the specified URI and optional parameter. 
	 *
	 * @param serviceURI the service URI.
	 * @param parameter optional parameter passed to the service factory; when no
	 *            factory is registered, a <code>Byte</code> selects the parameter
	 *            for an AID based applet lookup.
	 *
	 * @exception NullPointerException if serviceURI is <code>null</code>.
	 * @exception IllegalArgumentException if serviceURI is opaque.
	 * @exception SecurityException if a security violation occurred.
	 *
	 * @return the matching <code>Shareable</code> or <code>null</code> if not found.
	 */
	public Shareable lookup(String serviceURI, Object parameter) {
		if (serviceURI != null)
		{
			NativeMethods.checkPreviousContextAccess(serviceURI);
		}
		return doLookup(serviceURI, parameter);
	}

	/**
	 * Shared by the one- and two-argument lookups. Steps run in a fixed order: null and opaque
	 * checks, resolve, normalize, permission check, factory lookup, then the AID fallback. The
	 * permission is checked on the fully normalized URI, which is also the key used for the table
	 * lookup, so the checked name and the looked-up name are always the same string.
	 */
	private Shareable doLookup(String serviceURI, Object parameter) {

		// Save the original incoming arg.
		String originalServiceURI = serviceURI;

		if (serviceURI == null) {
			throw new NullPointerException();
		}

		if (URIUtils.isOpaque(serviceURI)) {
			throw new IllegalArgumentException();
		}


		boolean isAbsolute = URIUtils.isAbsolute(serviceURI);

		if (!isAbsolute){
			// relative URIs are resolved against the sio root
			serviceURI = URIUtils.resolveWithScheme(SIO_SCHEME, serviceURI);
		}

		// normalize uri and canonicalize required payload
		serviceURI = URIUtils.normalize(serviceURI);
		// Runs after normalize() and before both the permission check and get(), so differently
		// spelled forms of one URI all reach the same check and the same table key.
		serviceURI = URIUtils.normalizeReservedURI(serviceURI);

		AccessController.checkPermission(new ServiceRegistryPermission(serviceURI, ServiceRegistryPermission.ACTION_LOOKUP));
		ServiceFactory factory = null;
		PathLookupTable<ServiceFactory>.Entry entry = get(serviceURI);
		if (entry != null)
		{
			factory = entry.getResource();
		}
		if (factory != null) {
			// Ownership of the normalized URI string follows the factory's context before it is
			// handed to create().
			NativeMethods.transferOwnershipUsingSecondObject(serviceURI, factory); 
			return factory.create(serviceURI, parameter);
		}

		// no registered factory: an AID based URI with a Byte parameter
		// falls back to the applet's shareable interface object
		if (!(parameter instanceof Byte)) {
			return null;
		}
		// Unboxing keeps the byte value, so the later (byte) cast gives back the same value in
		// -128..127.
		int instanceId = (Byte) parameter;

		// The fallback works on the URI as the caller passed it, not on the resolved and
		// normalized one.
		if(URIUtils.isAbsolute(originalServiceURI)) {
			// strip the scheme prefix
			final String strToTrim = SIO_SCHEME + ":";
			if(originalServiceURI.indexOf(strToTrim) > -1) {
				originalServiceURI = originalServiceURI.substring(strToTrim.length());
			}
		}

		if(URIUtils.isAIDBasedURI(originalServiceURI)) {
			// strip the last '/' if present
			if( originalServiceURI.endsWith("/")) {
				// When the string ends in '/', lastIndexOf('/') is its last index, so exactly one
				// trailing slash is removed: "a/b/" becomes "a/b".
				originalServiceURI = originalServiceURI.substring(0, originalServiceURI.lastIndexOf('/'));
			}

			AID aid = JCSystem.getAID(URIUtils.normalize(originalServiceURI));

			return javacard.framework.JCSystem.getAppletShareableInterfaceObject(aid, (byte) instanceId);
		}
		else {
			return null;
		}
	}

	/**
	 * Locates the reference to a Shareable interface object for the
	 * service identified by the specified URIs and optional parameter.
	 *
	 * @param serverURI an application URI identifying the applet that
	 *            registered the service, or <code>null</code>.
	 * @param serviceURI the service URI.
	 * @param parameter optional parameter passed to the service factory; when no
	 *            factory is registered, a <code>Byte</code> selects the parameter
	 *            for an AID based applet lookup.
	 *
	 * @exception NullPointerException if serviceURI is <code>null</code>.
	 * @exception IllegalArgumentException if the serverURI argument is not an
	 *                application URI or if serviceURI is opaque.
	 * @exception SecurityException if a security violation occurred.
	 *
	 * @return the matching <code>Shareable</code> or <code>null</code> if not found.
	 */
	public Shareable lookup(
			String serverURI, 
			String serviceURI,
			Object parameter) {

		if (serverURI != null)
		{
			NativeMethods.checkPreviousContextAccess(serverURI);
		}
		if (serviceURI != null)
		{
			NativeMethods.checkPreviousContextAccess(serviceURI);
		}

		return doLookup(serverURI, serviceURI, parameter);
	}

	/**
	 * Like the one-argument form, but relative URIs resolve under the server's root, and a
	 * registered factory is used only if that server registered it.
	 */
	private Shareable doLookup(
			String serverURI, 
			String serviceURI,
			Object parameter) {

		// the serverURI from the caller is not necessarily normalized
		if (serverURI != null){
			// The server URI is normalized before the isAppURI test and before being compared by
			// equals() with the stored registerer, which is recorded from URIUtils.getAppURI().
			serverURI = URIUtils.normalize(serverURI);
			if(!URIUtils.isAppURI(serverURI)){
				throw new IllegalArgumentException();
			}
		}


		// Save the original incoming arg.
		String originalServiceURI = serviceURI;

		if(serviceURI == null) {
			throw new NullPointerException();
		}

		if (URIUtils.isOpaque(serviceURI)) {
			throw new IllegalArgumentException();
		}

		boolean isAbsolute = URIUtils.isAbsolute(serviceURI);

		if(! isAbsolute){
			if(serverURI == null) {
				// resolve against the sio root
				serviceURI = URIUtils.resolveWithScheme(SIO_SCHEME, serviceURI); 
			}
			else {
				// resolve against the server's sio root
				String sioRootURI =  URIUtils.getRootURI(SIO_SCHEME, serverURI);
				serviceURI = URIUtils.resolve(sioRootURI , serviceURI);
			}
		}

		// normalize uri and canonicalize required payload
		serviceURI = URIUtils.normalize(serviceURI);
		serviceURI = URIUtils.normalizeReservedURI(serviceURI);

		AccessController.checkPermission(
				new ServiceRegistryPermission(serviceURI,
						ServiceRegistryPermission.ACTION_LOOKUP));

		ServiceFactory factory = null;
		PathLookupTable<ServiceFactory>.Entry entry = get(serviceURI);
		// With a server URI, an entry registered by any other application is ignored; the lookup
		// then goes on to the AID fallback as if nothing were registered.
		if (entry != null && (serverURI == null || serverURI.equals(entry.getRegisterer())))
		{
			factory = entry.getResource();
		}
		if (factory != null) {
			NativeMethods.transferOwnershipUsingSecondObject(serviceURI, factory); 
			return factory.create(serviceURI, parameter);
		}

		// no registered factory: an AID based URI with a Byte parameter
		// falls back to the applet's shareable interface object
		if (!(parameter instanceof Byte)) {
			return null;
		}
		int instanceId = (Byte) parameter;

		if(URIUtils.isAbsolute(originalServiceURI)) {
			// strip the scheme prefix
			final String strToTrim = SIO_SCHEME + ":";
			if(originalServiceURI.indexOf(strToTrim) > -1) {
				originalServiceURI = originalServiceURI.substring(strToTrim.length());
			}
		}



		if(URIUtils.isAIDBasedURI(originalServiceURI)) {
			// strip the last '/' if present
			if( originalServiceURI.endsWith("/")) {
				originalServiceURI = originalServiceURI.substring(0, 
						originalServiceURI.lastIndexOf('/'));
			}

			AID aid = JCSystem.getAID(URIUtils.normalize(originalServiceURI));

			return javacard.framework.JCSystem.getAppletShareableInterfaceObject(aid, (byte)instanceId);
		}
		else {
			return null;
		}


	}

	/**
	 * Registers a service factory that is used to create the service
	 * identified by <code>serviceURI</code>.
	 * <p>
	 * An URI can only be {@link #unregister unregistered} by the registerer of
	 * this URI. The permission {@link ServiceRegistryPermission#ACTION_REGISTER
	 * register} is required for accessing this method.
	 * 
	 * @param serviceURI
	 *            the service URI.
	 * @param factory
	 *            a factory object for creating the service.
	 * 
	 * @exception NullPointerException
	 *                if either arguments are null.
	 * @exception IllegalArgumentException
	 *                if serviceURI is opaque, lies in a reserved auth namespace
	 *                or scheme does not match <code>sio</code>.
	 * @exception SecurityException
	 *                if a security violation occurred.
	 */
	public synchronized void register(String serviceURI,
			ServiceFactory factory) {
		// Checked before any context access check, so null arguments always give
		// NullPointerException.
		if ((serviceURI == null) || (factory == null)) {
			throw new NullPointerException();
		}
		NativeMethods.checkPreviousContextAccess(serviceURI);
		NativeMethods.checkPreviousContextAccess(factory);

		if (URIUtils.isOpaque(serviceURI)) {
			throw new IllegalArgumentException();
		}

		boolean isAbsolute = URIUtils.isAbsolute(serviceURI);

		if (!isAbsolute){
			// relative URIs are resolved against the sio root
			serviceURI = URIUtils.resolveWithScheme(SIO_SCHEME, serviceURI);
		}

		// normalize uri and canonicalize required payload
		serviceURI = URIUtils.normalize(serviceURI);
		serviceURI = URIUtils.normalizeReservedURI(serviceURI);

		// only the holder and user sub-namespaces of the standard auth namespace may be registered
		if(serviceURI.startsWith(SERVICE_STANDARD_AUTH_URI)
				&& !serviceURI.startsWith(SERVICE_STANDARD_GLOBAL_HOLDER_AUTH_URI)
				&& !serviceURI.startsWith(SERVICE_STANDARD_SESSION_HOLDER_AUTH_URI)
				&& !serviceURI.startsWith(SERVICE_STANDARD_SESSION_USER_AUTH_URI))
			throw new IllegalArgumentException();


		// An absolute URI with another scheme reaches this point unchanged and is rejected here.
		if(! URIUtils.hasScheme(serviceURI, SIO_SCHEME)){
			throw new IllegalArgumentException();
		}

		// A URI outside the application and standard namespaces raises SecurityException, not
		// IllegalArgumentException.
		if (!isValidForRegistration(serviceURI)) {
			throw new SecurityException();
		}

		// an existing registration may only be replaced from the context that owns it
		int previousContext = NativeMethods.getPreviousContext(); 
		ServiceFactory existing = null;
		PathLookupTable<ServiceFactory>.Entry entry = get(serviceURI);
		if (entry != null)
		{
			existing = entry.getResource(); 
		}
		// Replacing a registration needs the caller's context to own the existing factory; without
		// an existing entry this check is skipped.
		if(existing != null){
			int  objectContext= NativeMethods.objectContext(existing) ;
			if(previousContext != objectContext){
				throw new SecurityException();
			}
		}

		// the factory must belong to the caller's context
		int  objectContext= NativeMethods.objectContext(factory) ;
		if(previousContext != objectContext){
			throw new SecurityException();
		}

		AccessController.checkPermission(new ServiceRegistryPermission(serviceURI,
				ServiceRegistryPermission.ACTION_REGISTER));

		// first standard namespace registration of this application updates the PD mapping
		String currentAppURI = URIUtils.getAppURI();
		// containsStandardURI is tested before put(), so the mapping is updated only for this
		// application's first standard registration. The literal equals SIO_ROOT_URI +
		// "standard/".
		if(currentAppURI != null && serviceURI.startsWith("sio:///standard/") &&
				!registry.containsStandardURI(currentAppURI)){
			SecurityUtil.updatePDMatrixForStandardNS(
					currentAppURI, serviceURI);


		}

		// The registerer stored here is what unregister compares against. If getAppURI() returns
		// null, the entry has no registerer, and a later unregister of it raises
		// SecurityException.
		this.put(serviceURI, URIUtils.getAppURI(), factory);

	}

	/**
	 * Unregisters a service.
	 * <p>
	 * This is valid only when the service was registered by the calling
	 * application. The permission
	 * {@link ServiceRegistryPermission#ACTION_UNREGISTER  unregister} is required for
	 * accessing this method.
	 * 
	 * @param serviceURI
	 *            the service URI.
	 * 
	 * @exception NullPointerException
	 *                if serviceURI is <code>null</code>.
	 * @exception IllegalArgumentException
	 *                if serviceURI is opaque.
	 * @exception SecurityException
	 *                if a security violation occurred.
	 */
	public void unregister(String serviceURI) {
		if (serviceURI == null) {
			throw new NullPointerException();
		}
		NativeMethods.checkPreviousContextAccess(serviceURI);

		if (URIUtils.isOpaque(serviceURI)) {
			throw new IllegalArgumentException();
		}

		
		boolean isAbsolute = URIUtils.isAbsolute(serviceURI);

		if (!isAbsolute){
			// relative URIs are resolved against the sio root
			serviceURI = URIUtils.resolveWithScheme(SIO_SCHEME, serviceURI);
		}

		// normalize uri and canonicalize required payload
		serviceURI = URIUtils.normalize(serviceURI);
		serviceURI = URIUtils.normalizeReservedURI(serviceURI);

		AccessController.checkPermission(new ServiceRegistryPermission(serviceURI,
				ServiceRegistryPermission.ACTION_UNREGISTER));

		// only URIs in the application or standard namespace can be unregistered
		if (!URIUtils.isInAppNamespace(serviceURI) && !URIUtils.isInStandardNamespace(serviceURI)) {
			throw new SecurityException();
		}

		// serviceRegistry is the only instance, so this is the same monitor the synchronized
		// methods hold. The permission and namespace checks above run without it.
		synchronized(serviceRegistry) {

			// only the registerer may remove an existing entry
			ServiceFactory svcToUnregister = null;
			PathLookupTable<ServiceFactory>.Entry entry = get(serviceURI);
			if(entry != null && (entry.getRegisterer() != null)){

				if(entry.getRegisterer().equals(URIUtils.getAppURI())) {
					svcToUnregister = entry.getResource();
				}
			}


			// Without an entry, no exception is raised and removal still goes ahead.
			if(svcToUnregister == null && entry != null){
				throw new SecurityException();
			}

			//Remove Node
			this.registry.remove(serviceURI); 

			// no standard namespace registration left: clear the PD mapping
			String currentAppURI = URIUtils.getAppURI();
			// Checked after removal: when no standard entry of this application is left, its
			// mapping is cleared with null.
			if(currentAppURI != null && serviceURI.startsWith("sio:///standard/")&&
					!registry.containsStandardURI(currentAppURI)){
				SecurityUtil.updatePDMatrixForStandardNS(
						currentAppURI, 
						null);

			}
		}
	}


	/**
	 * Only the first entry from the table lookup is used; null when there is none.
	 */
	private PathLookupTable<ServiceFactory>.Entry get(String uri){
		Enumeration<PathLookupTable<ServiceFactory>.Entry> serviceEntries = this.registry.lookup(uri);
		if(serviceEntries.hasMoreElements()) {
			return serviceEntries.nextElement();
		}
		else  {
			return null;
		}
	}
	private void put(String uri, String registerer, ServiceFactory factory) {
		// replace any previous registration for this URI
		this.registry.clear(uri);
		this.registry.insert(registerer, uri, factory, null);
		return;
	}

	private boolean isValidForRegistration(String uri) {
		return URIUtils.isInAppNamespace(uri)
		|| URIUtils.isInStandardNamespace(uri);
	}
}
