package com.sun.javacard.util;

import com.sun.javacard.URI;
import com.sun.javacard.cm.impl.ApplicationImpl;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;

import lorvozo.framework.JCSystem;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * Utility methods for handling URIs on the Java Card platform.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED) 
public final class URIUtils {
	
    /**
     * The normalized base URI for the Java Card Platform module.
     * This URI represents the predefined namespace containing
     * platform provided resources.
     */
    public static final String PLATFORM_BASE_URI = "/platform";

    /**
     * The normalized base URI for the Java Card Global Standards module.
     * This URI represents the predefined namespace containing
     * standard defined resources.
     */
    public static final String STANDARD_BASE_URI = "/standard";

    /**
     * The URI path element slash constant.
     */
    private final static String SLASH = "/";

    /**
     * The URI authority prefix constant.
     */
    private final static String DOUBLE_SLASH = "//";

    /**
     * The URI scheme separator constant.
     */
    private final static String COLON= ":";

    /**
     * The URI constant for the aid authority. 
     */
    private final static String AID_AUTHORITY = "aid";

    /**
     * A convenience factory method that returns a URI,
     * where the string representation of that URI has been processed as follows:
     * <p>
     * Within a Context, the string <code>uri</code> is first interpreted as a 
     * relative URI with respect to the context's URI.
     * Its result is then normalized and returned.
     * 
     * On the JCRE Context, the string <code>uri</code> is simply
     * interpreted as an absolute URI and its normalization is returned.
     * <p>
     * Note: The result of this method is not an absolute URI because
     * it does not have any scheme component, even though the path component
     * might be absolute.
     *  
     * @param uri the URI string to be canonicalized. It has to be a valid string representation of an URI.
     * @return the canonical URI.
     * @throws IllegalArgumentException if the <code>uri</code> is not a valid URI string
     */
    public static String canonicalize(String uri) throws IllegalArgumentException {
    	// The trailing slash makes the app URI a directory. Base "//aid/A000000001/01" with "x"
    	// then gives "//aid/A000000001/01/x" instead of replacing "01".
    	String appURI = getAppURI();
        if (appURI != null) {
            StringBuffer sb = new StringBuffer(appURI);
            sb.append(SLASH);
            URI currentURI = new URI(sb.toString());
            return currentURI.resolve(uri).normalize().toString();
        } else {
            URI newURI = new URI(uri);
            return newURI.normalize().toString();
        }
    }

    /**
     * Tests whether an URI is an Application URI.
     * 
     * @param uri the URI to test
     * @return <code>true</code> if the URI is an Application URI, <code>false</code>
     * otherwise.
     */
    public static boolean isAppURI(String uri) {
        if (uri == null)
            return false;
        // Both the plain "/standard" form and the empty-authority "///standard" form are excluded,
        // and likewise for platform. "/standardX" is not excluded and counts as an app URI.
        if (!uri.equals("///standard") && !uri.startsWith("///standard/") 
        		&& !uri.equals("/standard") && !uri.startsWith("/standard/"))
            if(!uri.equals("///platform") && !uri.startsWith("///platform/")
            		&& !uri.equals("/platform") && !uri.startsWith("/platform/")) {
                // Past the reserved checks, "///..." and "//aid/..." are app URIs and any other
                // authority is not. A single leading slash also counts.
                if(uri.startsWith("//")) {
                    if (uri.startsWith("///") || uri.startsWith("//aid/"))
                        return true;
                    else
                        return false;
                }
                else if (uri.startsWith("/"))
                        return true;
                 else
                     return false;
            }
          else
            return false;

        // Reached only for URIs in the standard namespace.
        return false;
    }




    /**
     * Checks if two URIs have the same authority and share the same
     * leading path segment (the first two segments for the aid authority).
     * Note: no check if a URI is valid or not
     * @param uri1
     * @param uri2
     * @return true if the URIs share the path prefix, false otherwise
     */
    
    public static boolean haveSamePathPrefix(String uri1,String uri2) {

    	URI _uri1 = URI.create(uri1);
    	URI _uri2 = URI.create(uri2);
    	
    	String auth1 = _uri1.getRawAuthority(); 
    	String auth2 = _uri2.getRawAuthority(); 

    	if (! ((auth1 == null && auth2 == null) ||
    		(auth1 != null && auth1.equals(auth2)))) {
    		return false;
    	}
    	
    	String path1 = _uri1.getRawPath();
    	String path2 = _uri2.getRawPath();
    	// Ownership of both raw paths is moved to the previous context before they are compared.
    	NativeMethods.transferOwnershipToPreviousContext(path1);
    	NativeMethods.transferOwnershipToPreviousContext(path2);

    	// end of the first path segment; for the aid authority, of the second one
    	int i = path1.indexOf('/',1);

    	// For "//aid/A000000001/01/x" the path is "/A000000001/01/x". i first stops after the RID
    	// and, under the aid authority, moves to the slash after the PIX. If that slash is
    	// missing, i becomes -1 and the result is false.
    	if(i>1 && auth1!=null && auth1.equals(AID_AUTHORITY)) {
    		i = path1.indexOf('/',i+1);
    	}
    	// Comparing i+1 characters includes the trailing slash, so "/app/x" shares a prefix with
    	// "/app/y" but not with "/apple/y". The comparison is case-sensitive.
    	return (i>1 && (path2.regionMatches(false,0,path1,0,i+1)));

    }

    /** 
     * Returns <code>true</code> if this URI is in the Application context namespace.
     * 
     * @param uri the URI to check
     * @return <code>true</code> if this URI is in the Application context namespace.
     */

    public static boolean isInAppNamespace(String uri) throws IllegalArgumentException{
        // Outside an application there is no app URI, so nothing is inside its namespace.
        String appURI = getAppURI();
        if (appURI == null) {
            return false;
        }
        
        URI current = URI.create(appURI);
        URI candidate = URI.create(uri);

        String currentPath = current.getRawPath();
        String uriPath = candidate.getRawPath();

        // Paths starting with "/~" are always in the application namespace
        if (uriPath != null && uriPath.startsWith("/~")) {
        	return true;
        }

        // Requiring the following slash keeps "/app2" out of the namespace of "/app".
        return (currentPath != null &&
        		uriPath != null &&
        		(uriPath.equals(currentPath) || uriPath.startsWith(currentPath+"/")));
    }

    /**
     * Get the normalized URI from the service URI.
     * <p> 
     * This MUST be called on a URI string for a service in the standard or platform module namespaces.
     * A URI that has a scheme, the aid authority and a path in the standard or platform
     * namespace is rewritten without its authority.
     * <p>
     * This method is neutral with respect to the current context.
     * 
     * @param serviceURI The service URI string.
     * @return The equivalent normalized form for a service in the standard or platform namespace 
     * or the input URI string if it is not in a supported namespace.
     */
    public static String normalizeReservedURI(String serviceURI) {  
        URI uri = URI.create(serviceURI);
        uri = uri.normalize();

        String path = uri.getRawPath();
    	if(path != null && 
    			(path.startsWith(STANDARD_BASE_URI) ||
    					path.startsWith(PLATFORM_BASE_URI))) {
    		String authority = uri.getRawAuthority();
    		// A URI without a scheme or with another authority is returned in its normalized form.
    		if(uri.isAbsolute() && authority != null && authority.equals(AID_AUTHORITY)) {
                // A SIO/AID URI in the platform or standard namespaces: drop the aid authority.
    			StringBuffer sb = new StringBuffer(uri.getScheme());
                sb.append(COLON);
                sb.append(DOUBLE_SLASH).append(path);
                return sb.toString();
    		}
    	}
    	return uri.toString();
    }


    /**
     * Get the URI string of the root of the domain to which this URI refers.
     *<p>
     * The scheme is prepended to <code>appURI</code>; an authority
     * prefix is added if <code>appURI</code> only starts with a single "/".
     *
     * @param scheme The scheme component of the generated URI.
     * @param appURI The base URI (e.g. application URI, App. current URI).
     * @return The root URI string. 
     * @throws <code>IllegalArgumentException</code> if <code>appURI</code>
     *         does not start with a "/" character.
     */
    public static String getRootURI(String scheme, String appURI) {
        if(appURI.startsWith(DOUBLE_SLASH))
            return new StringBuffer(scheme).append(COLON).append(appURI).toString();
        else if(appURI.startsWith(SLASH))
            return new StringBuffer(scheme).append(COLON).append(DOUBLE_SLASH).append(appURI).toString();
        else
            throw new IllegalArgumentException();
    }

    /**
     * Get the path string of the application URI.
     * <p>
     * This MUST be called within an Application Context.
     *
     * @return the path of the current application namespace.
     */ 
    public static String getAppRootURIPath() {
    	return getPath(getAppURI());
    }
            
	/** 
     * Returns <code>true</code> if this URI is in the standard namespace.
     * <p>
     * This is true if the path of this URI is "/standard" or
     * starts with "/standard/".
     * 
     * Note : this methods is valid in application or JCRE view.
     *  
     * @param uri the URI to check
     * @return <code>true</code> if this URI is in the standard name space.
     * @throws <code>IllegalArgumentException</code> if the path component
     *         in the [abs_]path [?query] [#fragment]
     *         construct is malformed.
     */
    public static boolean isInStandardNamespace(String uri) {
        String path = URI.create(uri).getRawPath();
        
        // Matches "/standard" and "/standard/x" but not "/standardX".
        return (path.equals(STANDARD_BASE_URI) || path.startsWith(STANDARD_BASE_URI+SLASH));
    }

    /** 
     * Returns <code>true</code> if this URI is in the platform namespace.
     *<p>
     * This is true if the path of this URI is "/platform" or
     * starts with "/platform/".
     *
     * Note : this methods is valid in application or JCRE view.
     * @param uri the URI to check
     * @return <code>true</code> if this URI is in the platform name space.
     * @throws <code>IllegalArgumentException</code> if the path component
     *         in the [abs_]path [?query] [#fragment]
     *         construct is malformed.
     */
    public static boolean isInPlatformNamespace(String uri) {
        String path = URI.create(uri).getRawPath();
        // Matches "/platform" and "/platform/x" but not "/platformX".
        return (path.equals(PLATFORM_BASE_URI) || path.startsWith(PLATFORM_BASE_URI+SLASH)); 
    }

    /**
     * Tests if the path of uri1 is in the namespace given by the path of uri2.
     * 
     * @param uri1 
     * @param uri2
     * @return true if the path of uri1 equals or lies below the path of uri2, false otherwise
     */
    public static boolean isInNamespace(String uri1, String uri2) {
        String path1 = URI.create(uri1).getRawPath();
        String path2 = URI.create(uri2).getRawPath();
        // Ownership of both raw paths is moved to the previous context before they are compared.
        NativeMethods.transferOwnershipToPreviousContext(path1);
        NativeMethods.transferOwnershipToPreviousContext(path2);
        // The appended slash keeps "/ab" outside "/a", while "/a" itself and "/a/b" are inside.
        return (path1.equals(path2) || path1.startsWith((path2+"/").intern()));
    }

    /**
     * Test if this URI is absolute.
     * 
     * @param uri the URI string to test
     * @return <code>true</code> if this URI reference is an absolute URI.
     * @throws IllegalArgumentException if its path component is malformed.
     */
    public static boolean isAbsolute(String uri) {
        return URI.create(uri).isAbsolute();
    }

    /**
     * Test if this URI is opaque.
     * 
     * @param uri the URI string to test
     * @return <code>true</code> if and only if this URI is opaque.
     * @throws IllegalArgumentException if its path component is malformed.
     */
    public static boolean isOpaque(String uri) {
        return URI.create(uri).isOpaque();
    }

    /** 
     * Test if this URI has the scheme component string provided as input.
     * 
     * @param uri the URI string to test
     * @param scheme the scheme to test
     * @return <code>true</code> if and only if the string representation of this URI
     * has the scheme component string provided as input.
     * @throws IllegalArgumentException if <code>scheme</code> component is malformed.
     * @throws a <code>NullPointerException</code> if scheme is <code>null</code>
     * 
     */
    public static boolean hasScheme(String uri, String scheme) {
        // A URI without a scheme makes equals return false. A null scheme throws.
        return scheme.equals(new URI(uri).getScheme());
    }

    /**
     * Test if this URI has the scheme component.
     * 
     * @param uri the URI string to test
     * @return <code>true</code> if and only if the string representation of this URI
     *         contains a scheme component.
     * @throws IllegalArgumentException if its scheme component is malformed.
     */
    public static boolean hasScheme(String uri) {
        return new URI(uri).getScheme() != null;
    }

    /**
     * Normalizes a URI. 
     * An URI is normalized if it contains no redundant path elements. 
     * <br>Specifically, its path component contains no "<code>.</code>" nor "<code>..</code>" elements, 
     * except for a "<code>..</code>" element that begins a relative URI path. 
     * A normalized URI also returns a normalized sio/aid URI.
     *
     * @param uri the URI to normalize
     * @return the normalized result of the given URI
     * @throws IllegalArgumentException if its path component is malformed.
     */
    public static String normalize(String uri) throws IllegalArgumentException {
    	// Under the aid authority, only the RID and PIX segments are upper-cased.
    	// "//aid/a000000001/0102/x" becomes "//aid/A000000001/0102/x", and "/x" keeps its case.
    	URI uriInstance = URI.create(uri).normalize();
    	// for the aid authority, the RID and PIX path segments are upper-cased
    	String uriComponent = uriInstance.getRawAuthority();
    	// Standard and platform paths under the aid authority are returned normalized, without any
    	// case change.
    	if ( uriComponent != null && uriComponent.equals(AID_AUTHORITY)) {
    		StringBuffer sb = new StringBuffer();
    		uriComponent = uriInstance.getScheme();
    		if(uriComponent != null) {
    			sb.append(uriComponent + "://"+AID_AUTHORITY);
    		} else
    			sb.append(DOUBLE_SLASH+AID_AUTHORITY);
    		
    		uriComponent = uriInstance.getRawPath();
    		if (uriComponent != null && 
    				!uriComponent.startsWith(STANDARD_BASE_URI) &&
    				!uriComponent.startsWith(PLATFORM_BASE_URI)) {
    			// The first search finds the slash after the RID, the second the slash after the
    			// PIX. If there is none, the whole path is upper-cased.
    			int slashIndex =  uriComponent.indexOf(SLASH,1);
    		    if(slashIndex != -1)
    		        slashIndex = uriComponent.indexOf(SLASH,slashIndex+1);
    		    if(slashIndex != -1) {
    		    	sb.append(uriComponent.substring(0,slashIndex).toUpperCase());
    		    	sb.append(uriComponent.substring(slashIndex));
    		    } else
    		      sb.append(uriComponent.toUpperCase());
    		      
    		    // The string is rebuilt by hand, so the raw query and fragment must be re-appended
    		    // to be kept.
    		    uriComponent = uriInstance.getRawQuery();
    		    if(uriComponent != null)
    		    	sb.append("?"+uriComponent);
    		    uriComponent = uriInstance.getRawFragment();
    		    if(uriComponent != null)
    		        sb.append("#"+uriComponent);
    		    return sb.toString();
    		}
    		else
    			return uriInstance.toString();
    	}
        
    	return uriInstance.toString();
    }

    /**
     * Resolves any relative URI.
     * Call this method within an Application Context.
     * 
     * @param uri the URI to resolve against the base URI.
     * @return the resulting URI
     * @throws IllegalArgumentException if <code>uri</code> is not in compliance with the URI grammar.
     */
    public static String resolve(String uri) throws IllegalArgumentException {
    	return resolve(getAppURI(), uri);
    }

    /**
     * Resolves any relative URI against a base URI.
     * 
     * @param baseURI the base URI
     * @param uri the URI to resolve against the base URI.
     * @return the resulting URI
     * @throws IllegalArgumentException if <code>uri</code> is not in compliance with the URI grammar.
     */
    public static String resolve(String baseURI, String uri) throws IllegalArgumentException {
        // Without the trailing slash, resolution replaces the base's last segment. "//aid/A/01"
        // with "x" would give "//aid/A/x"; with the slash it gives "//aid/A/01/x".
        if (!baseURI.endsWith(SLASH)) {
            StringBuffer sb = new StringBuffer(baseURI);
            sb.append(SLASH);
            baseURI = sb.toString();
        }
        URI base = URI.create(baseURI);     
        return base.resolve(uri).toString();
    }

    /** 
     * Resolves URI with the scheme component of the current Context. 
     * Call this method within an Application Context.
     *
     * @param scheme the scheme component, may be <code>null</code>
     * @param uri the uri to normalize to the scheme component of the current context
     * @return the URI that has the scheme component
     * @throws IllegalArgumentException if <code>uri</code> is not in compliance with URI grammar.
     */
    public static String resolveWithScheme(String scheme, String uri) 
    throws IllegalArgumentException {
    	// An absolute uri is returned as is only when its scheme equals the given one. Any other
    	// scheme throws IllegalArgumentException.
    	if(scheme != null) {
    		URI resolvent = URI.create(uri);
    		if(resolvent.isAbsolute()) 
    			if(scheme.equals(resolvent.getScheme()))
    				return uri;
    			else
    				throw new IllegalArgumentException();

    		String current = getAppURI();
    		assert current != null:"Can't resolve relative URIs in JCRE mode.";
    		StringBuffer sb = new StringBuffer(current);
    		sb.append(SLASH);
    		// The base joins the scheme with the app URI plus a slash, so relative references
    		// resolve beneath the application.
    		URI baseURI = new URI(scheme,sb.toString(),null);
    		return baseURI.resolve(resolvent).toString();
    	} else {
    		URI resolvent = URI.create(uri);
    		if(resolvent.isAbsolute()) 
    			return uri;
    			
    		// With no scheme given, an absolute path, including "//aid/...", is returned
    		// unresolved.
    		if(uri.startsWith(SLASH))
    			return uri;
    		
    		String current = getAppURI();
    		assert current != null:"Can't resolve relative URIs in JCRE mode.";
    		StringBuffer sb = new StringBuffer(current);
    		sb.append(SLASH);
    		URI baseURI = new URI(sb.toString());
    		return baseURI.resolve(resolvent).toString();
        }    
    }

    /**
     * Checks whether the specified URI is an AID-based URI.
     * 
     * @param uri
     *            the URI to check
     * @return <code>true</code> if this URI has no scheme component and
     *         uses the "<code>aid</code>" authority, false otherwise.
     * @throws IllegalArgumentException
     *             if some character in its scheme component is malformed
     */
    public static boolean isAIDBasedURI(String uri) throws IllegalArgumentException {
    	URI uriInstance = URI.create(uri);
        String scheme = uriInstance.getScheme();
        String authority = uriInstance.getRawAuthority();
        return ((scheme == null && authority != null && authority.equals(AID_AUTHORITY)));
    }
    
    /**
     * In context 0 the URI comes from the previous application's id; in any other context it comes
     * from JCSystem. Callers such as isInAppNamespace treat a null result as having no application
     * namespace.
     */
    public static String getAppURI() {
    	if (NativeMethods.getCurrentContext() == PrivAccess.JCRE_CONTEXTID) {
    		int appId = NativeMethods.getPreviousAppId();
    		return ApplicationImpl.getAppURIForAppId(appId);
        } else {
        	return JCSystem.getURI();
        }
    }
    
    public static String getPath(String uri) {
    	return new URI(uri).getRawPath();
    }
    
    /**
     * Prevent class creation
     */
    private URIUtils() { }
    
}
