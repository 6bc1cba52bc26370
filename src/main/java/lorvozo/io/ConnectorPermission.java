package lorvozo.io;

import com.sun.javacard.URI;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.security.URIPermission;

/**
 * Class representing access permissions for Foundation URIs.
 * Possible predefined actions supported are : <ul>
 * <li> accept : Accept incoming socket connections. </li>
 * <li> connect : Establish outgoing socket connections. </li>
 * <li> listen : Accept incoming socket connections. </li>
 * <li> read : Read data or accept incoming socket connections. </li>
 * <li> write : Write data or establish outgoing socket connections. </li>
 * </ul>
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public final class ConnectorPermission extends URIPermission {

    public static final String ACTION_CONNECT = "connect";
    
    public static final String ACTION_LISTEN = "listen";
    
    public static final String ACTION_ACCEPT = "accept";
    
    public static final String ACTION_READ = "read";
    
    public static final String ACTION_WRITE = "write";

    /**
     * The list of possible actions permitted by this URIPermission.
     */
    private String[] possibleActions;

    /**
     * Instantiates a new <code>ConnectorPermission</code> with the specified
     * Uri and actions.
     *
     *@param uri specifies the Uri for this Permission
     *@param actions specifies a comma delimited string of
     *           actions in any order
     *@exception IllegalArgumentException is thrown if a invalid scheme or
     *			Uri is specified or if invalid actions specified.
     *@exception NullPointerException if actions is null.
     **/
    public ConnectorPermission(String uri, String actions) {
	// The superclass constructor canonicalizes the actions and checks each one against
	// getPossibleActions() before this constructor body runs. A null actions string reaches the
	// superclass unchecked and is rejected only here.
	super(uri, actions);
	if (actions == null) {
	    throw new NullPointerException();
	}
	// Catches an empty or comma-only actions string, such as "" or ",,". Neither yields any action
	// token, so the superclass leaves the canonical actions empty.
	if (getActions().equals("")) {
	    throw new IllegalArgumentException();
	}
	// A plain "*" target has no scheme to check. The superclass records it as a wildcard that
	// implies every ConnectorPermission.
	if (!uri.equals("*")) {
	    URI uriObj;
	    uriObj = URI.create(uri);

	    String scheme = uriObj.getScheme();
	    if (scheme == null || scheme.equals("")) {
		throw new IllegalArgumentException("The uri does not have a scheme");
	    }
	    // Only these five schemes are accepted, and the comparison is case-sensitive.
	    if (!scheme.equals("file") && !scheme.equals("http")
	            && !scheme.equals("https") && !scheme.equals("socket")
	            && !scheme.equals("ssl")) {
		throw new IllegalArgumentException("invalid scheme");
	    }
	}

    }

    @Override
    protected String[] getPossibleActions() {
	// This method is called from the superclass constructor, before this class's fields are
	// initialized. The array is therefore built on first use, and the field must keep having no
	// initializer.
	if (possibleActions == null) {

	    // Entries are lower case because actions are lower-cased before they are compared with
	    // this list.
	    possibleActions = new String[]{"accept","connect","listen","read","write"};
	}
	return possibleActions;
    }
}
