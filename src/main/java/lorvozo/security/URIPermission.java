package lorvozo.security;

import com.sun.javacard.URI;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.util.URIUtils;

import java.security.Permission;
import java.util.StringTokenizer;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ConnectorPermission;

/**
 * Class representing access permissions for Foundation URIs.
 * <p> URIs are declared targets, and what is allowed on the targets
 * is the action set. It is used by CredentialManager for
 * checking what actions are allowed on the given target.
 * URI form can be one of <ul>
 * <li> authority only e.g. {@code some.com}
 * <li> scheme and authority only e.g. {@code http://some.com}
 * <li> file e.g. {@code some.com/some/path}
 * <li> folder e.g. {@code some.com/some/path/}
 * <li> hierarchical permission
 *      e.g. {@code some.com/some/path/*}, {@code some.com/some/path}
 * <li> general permission, {@code *}
 * </ul>
 * Following is the list of possible actions permitted by this Permission<ul>
 * <li> read
 * <li> write
 * <li> connect
 * <li> listen
 * <li> accept
 * </ul>
 * URIPermission treats the following semantics in the context of the
 * CredentialManager like this:
 * <table border="1">
 *   <tr><td>namespace</td><td>scheme</td><td>actions</td><td>semantics</td></tr>
 *   <tr><td>xxx</td><td>file</td><td>read</td><td>can read a secret inside the JCRE</td></tr>
 *   <tr><td>xxx</td><td>file</td><td>write</td><td>can write a secret into the JCRE</td></tr>
 *   <tr><td>yyy</td><td>socket,...</td><td>connect</td><td>can open a secure client connection at this URI</td></tr>
 *   <tr><td>yyy</td><td>socket,...</td><td>listen</td><td>can open a secure server connection, i.e. server is
 *                                                                   willing/able to be authenticated</td></tr>
 *   <tr><td>yyy</td><td>socket,...</td><td>accept</td><td>can allow an authenticated connection to succeed,
 *                                                         even if the connection has not been authenticated</td></tr>
 * </table>
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public class URIPermission extends Permission {

    /**
     * URI in canonical form
     */
    private String canonicalURI;

    /**
     * URI Scheme
     */
    private String scheme;

    /**
     * URI Authority
     */
    private String authority;

    /**
     * URI Path
     */
    private String path;

    /**
     * Does the URI of this Permission contain a * ?
     */
    private boolean pattern; // the uri is "*" or ends with "/*"

    /**
     * Is the URI of this Permission generic?
     */
    private boolean generic;

    /**
     * Is the URI of this Permission opaque?
     */
    private boolean opaque;

    /**
     * The canonical form of the actions of this Permission.
     *
     * If no actions are specified, this remains an empty string,
     * which is the default case in getActions() as well.
     *
     * If more than one action is specified, they are concatenated using
     * the "," delimeter.
     */
    private String canonicalActions = "";

    /**
     * The list of canonical 'actions' permitted by this URIPermission.
     * Each element is in lower case and sorted alphabetically.
     */
    private String[] canonicalActionArray;

    /** SLASH URIUtil constant.       */
    private static final String SLASH = "/";

    /** STAR_DOT URI constant.   E.g., {@code *.some.com}   */
    private static final String STAR_DOT = "*.";

    /** STAR_COLON URI constant. E.g., {@code *:80}   */
    private static final String STAR_COLON = "*:";

    /** COLON_STAR URI constant. E.g., {@code some.com:*}   */
    private static final String COLON_STAR = ":*";

    /** STAR_COLON_STAR URI constant. E.g., {@code *:*}   */
    private static final String STAR_COLON_STAR = "*:*";

    /** DOT URI constant.      */
    private static final String DOT = ".";

    /** COLON URI constant.   */
    private static final String COLON = ":";

    /** STAR URI constant.    */
    private static final String STAR = "*";

    /** GENERIC_ROOT URI constant.    */
    private static final String GENERIC_ROOT = "/~";

    /**
     * Whether this is a ConnectorPermission with the "*" target.
     */
    private boolean wildCardTarget = false;

    /**
     * Instantiates a new <code>URIPermission</code> with the specified
     * Uri without any actions.
     *
     *@param uri specifies the Uri for this Permission
     *@exception NullPointerException if uri is null.
     *@exception IllegalArgumentException was thrown in init() or if uri is
     *           empty or if can't extract scheme from the uri.
     **/
    public URIPermission(String uri) {
	// Null actions leave canonicalActions as "" and the action array null. Such a permission
	// implies only targets that also have no actions.
	this(uri, null);
	//
	// this delegates to URIPermission(String,String) constructor.
	// Most of the checks made here are performed there. Moved to
	// latter to reduce the redundancies.
	//
    }

    /**
     * Instantiates a new <code>URIPermission</code> with the specified
     * Uri and actions.
     *
     *@param uriStr specifies the Uri for this Permission
     *@param actions specifies a comma delimited string of
     *           actions in any order
     *@exception NullPointerException if uri is null.
     *@exception IllegalArgumentException was thrown in init() or if uri is
     *           empty or if can't extract scheme from the uri.
     **/
    public URIPermission(String uriStr, String actions) {
	//
	// Check done here:
	// - uri = null
	// - actions = null
	// - uri = empty
	//

	super(uriStr);

	// An exact class test, so only a ConnectorPermission may use the bare "*" target.
	if (this.getClass().equals(ConnectorPermission.class)) {
	    wildCardTarget = uriStr.equals("*");
	}

	// Called only to raise NullPointerException for a null uri, because the Permission constructor
	// accepts a null name.
	uriStr.equals(null);
	if (actions != null) {
	    actions.equals(null);
	}

	/*
	 * uris must be absolute or be "*" for ConnectorPermission
	 */
	if (!wildCardTarget && !URIUtils.isAbsolute(uriStr)) {
	    // Relative URIs are rejected unless the target is the ConnectorPermission wildcard.
	    throw new IllegalArgumentException();
	}

	init(uriStr, actions);
    }

    /**
     * Instantiates a new <code>URIPermission</code> with the specified
     * Uri and actions.
     * This is used by derived classes to pass additional information
     * about the URI.
     *
     *@param defaultScheme specifies the default scheme for relative URIs
     *@param uri specifies the Uri for this Permission
     *@param actions specifies a comma delimited string of
     *           actions in any order
     *@exception NullPointerException if uri is null.
     *@exception IllegalArgumentException was thrown in init() or if uri is
     *           empty or if can't extract scheme from the uri.
     **/
    public URIPermission(String defaultScheme, String uri, String actions) {
	super(uri);

	if (defaultScheme != null) {
	    defaultScheme.equals(null);
	}

	// Raises NullPointerException for a null uri, since super(uri) accepts a null name.
	uri.equals(null);

	if (actions != null) {
	    actions.equals(null);
	}

	// With a default scheme other than "pd", an opaque URI cannot be resolved against that scheme
	// and is rejected.
	if (defaultScheme != null && !defaultScheme.equals("pd") && URIUtils.isOpaque(uri)) {
	    throw new IllegalArgumentException();
	}

	// The URI is resolved with the default scheme before init, so the fields describe the resolved
	// form.
	uri = URIUtils.resolveWithScheme(defaultScheme, uri);
	init(uri, actions);
    }

    @Override
    public boolean equals(Object obj) {
	if (obj != null) {
	    // The firewall access check runs before anything of obj is read, and even before the
	    // identity test.
	    NativeMethods.checkPreviousContextAccess(obj);
	}
	if (this == obj) {
	    return true;
	}
	if (!(obj instanceof URIPermission)) {
	    return false;
	}
	URIPermission other = (URIPermission) obj;
	// The classes must match exactly, so a URIPermission never equals a ConnectorPermission with
	// the same URI and actions.
	if (this.getClass() != other.getClass()) {
	    return false;
	}
	/* Two wildcard targets are equal regardless of the other fields */
	if (this.wildCardTarget && other.wildCardTarget) {
	    // Two "*" ConnectorPermissions are equal whatever their actions.
	    return true;
	}
	if (canonicalURI == null) {
	    if (other.canonicalURI != null) {
		return false;
	    }
	} else if (!canonicalURI.equals(other.canonicalURI)) {
	    return false;
	}
	if (canonicalActions == null) {
	    if (other.canonicalActions != null) {
		return false;
	    }
	} else if (!canonicalActions.equals(other.canonicalActions)) {
	    return false;
	}
	// Scheme, authority and path are not compared, because they are derived from canonicalURI.
	if (generic != other.generic) {
	    return false;
	}
	if (pattern != other.pattern) {
	    return false;
	}
	return true;
    }

    /**
     * When this Permission was constructed with actions such as:
     * "read,write,listen" getActions returns a comma-delimited string
     * such as: "listen,read,write"
     *
     * The actions are sorted alphabetically
     * which may be a change from the arguments passed to the
     * constructor of this permission. E.g., say the following
     * constructor is used to create this Permission:
     *
     * ConnectorPermission cp1 = new ConnectorPermission
     *                      ("socket://foo.bar.com:80", "read,listen");
     * cp1.getActions() thus will return: "listen,read"
     *
     * @return a string representing this Permission's list of
     *         actions in canonical comma delimited form sorted
     *         alphabetically.
     */
    @Override
    public String getActions() {
	// For example, "read,listen" gives "listen,read". Duplicates are kept, so "read,read" stays
	// "read,read".
	return canonicalActions;
    }


    /*  Get the full list of possible actions permitted by this Permission */
    protected String[] getPossibleActions() {
	// Null means any action name is accepted. Subclasses return their allowed list, and it is
	// consulted during construction.
	return null;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((canonicalURI == null) ? 0 : canonicalURI.hashCode());
	result = prime * result + ((canonicalActions == null) ? 0 : canonicalActions.hashCode());
	// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
	result = prime * result + (generic ? 1231 : 1237);
	result = prime * result + (pattern ? 1231 : 1237);
	result = prime * result + (wildCardTarget ? 1231 : 1237);
	return result;
    }

    /**
     * Checks whether the target and the actions of the specified
     * Permission <i>p</i> are included by this Permission.
     *
     * For example, this URI Permission:
     * <i>ConnectorPermission cp1 = new ConnectorPermission
     *   ("socket://foo.bar.com", "connect")</i> implies
     * <i>(new ConnectorPermission
     *    ("socket://foo.bar.com:80",
     *    "read,write,listen")</i>
     *
     * @param p the Permission whose target and actions are checked for containment
     *@return true if this Permission contains the target and the actions of
     *        the specified Permission; false otherwise
     *@see #equals
     */
    @Override
    public boolean implies(Permission p) {
	if (p != null) {
	    NativeMethods.checkPreviousContextAccess(p);
	}
	// The classes must match exactly, so a permission never implies one of another class, even a
	// subclass.
	if (p == null || p.getClass() != getClass()) {
	    return false;
	}

	URIPermission that = (URIPermission) p;
	// A "*" ConnectorPermission implies every ConnectorPermission, whatever its actions.
	if (this.wildCardTarget) {
	    return true;
	}
	// An opaque URI needs an identical opaque target. The scheme, authority and path checks below
	// still apply afterwards.
	if (opaque) { // must be exact match
	    if (!that.opaque) {
		return false;
	    }
	    if (!canonicalURI.equals(that.canonicalURI)) {
		return false;
	    }
	}
	if (scheme == null) { // entry has no scheme
	    if (that.scheme != null) {
		return false;
	    }
	} else {
	    if (!scheme.equals(that.scheme)) { // schemes' mismatch
		return false;
	    }
	}
	if (!authority_implies(that)) {
	    return false;
	}
	if (!path_implies(that)) {
	    return false;
	}
	//
	// Both source and target doesn't specify the special "actions",
	// only URI containment test is enough to determine the
	// Permission containment.
	//
	if (canonicalActionArray == null && that.canonicalActionArray == null) {
	    // The URI checks above already decided the result, so the actions only decide it from here
	    // on.
	    return true;
	}
	//
	// Permission specifies "actions", but the target doesn't;
	// it only passes the URI part.
	//
	if (canonicalActionArray != null && that.canonicalActionArray == null) {
	    // A permission with actions implies a target with none.
	    return true;
	}
	//
	// source doesn't specify extra "actions" while the target does,
	// the containment checking fails.
	//
	if (canonicalActionArray == null && that.canonicalActionArray != null) {
	    // A permission without actions never implies a target that has actions.
	    return false;
	}
	//
	// Both source and target specifies the special "actions", then
	// the containment checking only passes if source's action list is
	// a superset of the target's action list.
	//
	if (canonicalActionArray != null && that.canonicalActionArray != null) {
	    //
	    // First, check the simple case that the target has more actions
	    // than the source, then the checking fails:
	    //
	    if (canonicalActionArray.length < that.canonicalActionArray.length) {
		// Counts include duplicates, so a target with more entries than this one is rejected
		// before the element scan.
		return false;
	    }
	    //
	    // Otherwise every element of target's array must be found
	    // in source's array.
	    //
	    String[] thisarray = canonicalActionArray;
	    String[] thatarray = that.canonicalActionArray;
	    // Both arrays were lower-cased when canonicalized, so a case-sensitive equals is enough
	    // here.
	    for (String thatEl : thatarray) {
		boolean found = false;
		for (String thisEl : thisarray) {
		    if (thisEl.equals(thatEl)) {
			found = true;
			break;
		    }
		}

		if (!found) {
		    return false;
		}
	    }
	}
	return true;
    }

    /**
     *  Helper utility for URI.implies
     */
    private boolean authority_implies(URIPermission p) {
	String other = p.authority;
	if (authority == null) { // original doesn't specify auth, target must not either
	    // No authority implies only a target that also has no authority.
	    return other == null;
	}
	//
	// now 'authority' is specified in entry
	//
	// * so assume the target authority is superset
	//
	if (authority.equals(STAR)) {
	    // "*" matches any target authority, including a missing one, because this test runs before
	    // the null check.
	    return true;
	}
	//
	// 'authority' is not *
	//
	if (other == null) { // target doesn't specified authority, must accept no auth test
	    return false;
	}
	//
	// original auth is not * and target auth is not null
	//
	if (authority.equals(STAR_COLON_STAR)) { // macth any host and any port
	    // "*:*" needs an explicit port, so "some.com:80" matches but "some.com" does not.
	    return other != null && other.indexOf(COLON) != -1;
	}
	//
	// original auth is not *:* and target auth is not null
	//
	// if original auth is *, don't need below test otherwise original auth is need to be equal target auth
	//
	if (authority.indexOf(STAR) == -1) { // no star, don't need wildcard test, so equal means included.
	    // Without a star the match is an exact, case-sensitive string compare. For example,
	    // "some.com" does not imply "some.com:80".
	    return authority.equals(other);
	}
	//
	// The following code for wildcard, etc. is a little tricky, if any
	// test case changed, great caution is needed!!
	//
	// original auth is not *, *:* and other auth is not null
	// start to do wildcard test for original auth.
	//
	if (authority.startsWith(STAR_DOT) && other != null) { // eg. *.some.com
	    // For a leading star only, "*.some.com" becomes the suffix ".some.com". That matches
	    // "abc.some.com" and "a.b.some.com", but not "some.com" itself.
	    if (authority.indexOf(STAR, 2) == -1) {
		//
		// wildcard at beginning only
		//
		return other.endsWith(authority.substring(1)); // eg. abc.some.com
	    }
	    int colon_index = authority.indexOf(COLON);
	    int suffixLength = colon_index - STAR_DOT.length();
	    int dot_index = other.indexOf(DOT);
	    int otherSuffixLength = other.indexOf(COLON) - (dot_index + 1);
	    // For "*.some.com:*", suffixLength = 10 - 2 = 8. For "abc.some.com:80", dot_index is 3, and
	    // otherSuffixLength = 12 - 4 = 8. The 8 characters after the first dot are then compared, and
	    // the port is not. A target without a port gives a negative otherSuffixLength and fails.
	    if (suffixLength != otherSuffixLength) {
		//
		// e.g. *.some.com:* requires the url host prefix length be the same.
		//
		return false;
	    }
	    //
	    // equal length
	    //
	    return authority.regionMatches(false, STAR_DOT.length(), other, dot_index + 1, suffixLength);
	} else if (authority.endsWith(COLON_STAR)) { // some.com:* ( * = any port)
	    // For "some.com:*", colonIndex is 8, and the target must start with "some.com:". That allows
	    // any port but requires one.
	    int colonIndex = authority.indexOf(COLON_STAR);
	    return other != null && other.startsWith(authority.substring(0, colonIndex + 1));
	} else if (authority.startsWith(STAR_COLON)) { // *:80 (* = any host)
	    // For "*:80", any target ending in ":80" matches.
	    return other != null && other.endsWith(authority.substring(1)); // :80
	} else { // no wildcard now
	    // A star anywhere else, as in "so*me.com", matches nothing.
	    return false;
	}
    }

    /**
     *  Helper utility for URI.implies
     */
    private boolean path_implies(URIPermission p) {
	String other = p.path;//tg path: /some/path*
	if (path == null) {
	    // No path implies only a target without a path.
	    return other == null;
	}
	if (other == null) {
	    return false;
	}
	// Here this path began with "/~", which init has already stripped.
	if (generic) { // which means originally ~ is specfied
	    // other = /~/some
	    String appSIORoot = URIUtils.getAppRootURIPath(); // return "/~/aid"
	    // This parses as (app root present and target under it) or target generic. When neither
	    // holds, control falls through to the final false.
	    if (appSIORoot != null && other.startsWith(appSIORoot) || p.generic) {
		//
		// for case other=/~/some
		//
		String prefix;
		if (appSIORoot == null) {
		    prefix = "";
		} else {
		    // The application root prefix is skipped on the target, so both paths are compared
		    // from the same starting point.
		    prefix = other.startsWith(appSIORoot) ? appSIORoot : "";// prefix = /~/aid
		}
		if (pattern) { // which means path ends with *
		    if (p.pattern) { // original = /some/path* eg. /some/path/* or /son
			// Both are patterns, so the bases must match exactly after the prefix.
			if (path.length() == other.length() - prefix.length()
				&& // target url path=/some must be equal to original path=/some/path*
				other.regionMatches(false, prefix.length(), path, 0, path.length())) {
			    return true;
			} else {
			    return false;
			}
		    } else { // target = /some/path*, original = /some/path eg. = /some/path (no wildcard) or /some/path/xxx
			// Only this is a pattern, so the target path must begin with this path after the
			// prefix, compared region by region.
			if (path.length() <= other.length() - prefix.length() && other.regionMatches(false, prefix.length(), path, 0, path.length())
				&& (path.length() == other.length() - prefix.length() || other.charAt(prefix.length() + path.length()) == '/')) {
			    return true;
			} else {
			    if (path.equals("")) {
				return other.equals("");
			    } else {
				return false;
			    }
			}
		    }
		} else {
		    // Neither is a pattern, so the paths must be identical after the prefix.
		    if (path.length() == other.length() - prefix.length() && other.regionMatches(false, prefix.length(), path, 0, path.length())) {
			return true;
		    } else {
			return false;
		    }
		}
	    }
	} else { // no SIO specfied,
	    if (pattern) { // original pattern path
		if (p.pattern) { // target pattern path
		    if (path.length() <= other.length() && other.regionMatches(false, 0, path, 0, path.length())
			    && (path.length() == other.length() || other.charAt(path.length()) == '/')) {
			return true;
		    } else {
			return false;
		    }
		} else { // target path
		    // "/some/*" doesn't match "/some" or "/someother".
		    if (path.length() < other.length() && other.startsWith(path) && other.charAt(path.length()) == '/') {
			return true;
		    } else {
			if (path.equals("")) {
			    return other.equals("");
			} else {
			    return false;
			}
		    }
		}
	    } else { // no pattern specfied, also don't contain on-card ~ root path
		// A pattern target is never implied by a non-pattern path, even an equal one.
		if (other.equals(path) && !p.pattern) {
		    return true;
		}
		else {
		    return false;
		}
	    }
	}
	// Reached only from the generic branch when the target is neither under the application root
	// nor generic.
	return false;
    }

    /**
     * Validate uri and actions, and record them for this Permission
     */
    private void init(String uri, String actions) {
	//
	// handle uri
	//
	if (uri == null) {
	    throw new NullPointerException("uri can't be null");
	}
	String uriPatternBase; // uri without trailing star if the pattern contains one
	int len = uri.length();
	if (len == 0) {
	    throw new IllegalArgumentException("uri can't be empty");
	}
	char last = uri.charAt(len - 1); // get last char
	if (last == '*' && (len == 1 || uri.charAt(len - 2) == '/')) {
	    pattern = true;
	    if (len == 1) {
		uriPatternBase = "";
	    } else {
		uriPatternBase = uri.substring(0, len - 1);
	    }
	} else {
	    uriPatternBase = uri;
	}

	// The trailing star is removed before normalizing, so canonicalURI never holds it and the
	// pattern flag carries it instead.
	canonicalURI = URIUtils.normalize(uriPatternBase);
	canonicalURI = URIUtils.normalizeReservedURI(canonicalURI); //return ~concatenate with root path string

	//
	// handle actions
	//
	if (actions != null) {
	    // This call also sets canonicalActionArray as a side effect, so it must run before the
	    // action check below.
	    canonicalActions = getCanonicalizedActionsString(actions);
	}
	// The call is dispatched to the subclass while its constructor has not yet run, so overrides
	// must not rely on their own field initializers.
	String[] possibleActions = getPossibleActions();
	// Both checks are skipped if no action tokens were given or the class allows any action name.
	if (possibleActions != null && canonicalActionArray != null) {
	    for (String action : canonicalActionArray) {
		boolean success = false;
		for (String possibleAction : possibleActions) {
		    if (action.equals(possibleAction)) {
			success = true;
			break;
		    }
		}
		if (!success) {
		    throw new IllegalArgumentException("Unknown action: " + action);
		}
	    }
	}
	// Set other parameters
	URI u = URI.create(canonicalURI);
	u = u.normalize();
	scheme = u.getScheme();
	// The raw, undecoded authority and path are kept, and implies() compares them as plain
	// strings.
	authority = u.getRawAuthority();
	path = u.getRawPath(); // /~/tf

	//
	// for path=some/path/, make it some/path
	//
	if (path != null && path.endsWith("/")) {
	    // Only one trailing slash is removed, so "/some/path/" becomes "/some/path".
	    path = path.substring(0, path.length() - 1);
	}

	// Determine if generic
	generic = path != null && path.startsWith(GENERIC_ROOT);
	// For example, "/~/some" becomes "/some" with generic set to true.
	if (generic) {
	    // /~/some, remove "/~", aka. /some
	    //
	    path = path.substring(GENERIC_ROOT.length());
	}
	// True for a URI with a scheme whose remainder does not start with "/".
	opaque = u.isOpaque();
    }

    /**
     * Convert to canonical form
     *
     * @param actions the comma delimited string of actions
     *                specified in any order
     */
    private String getCanonicalizedActionsString(String actions) {
	java.util.Vector<String> strings = new java.util.Vector<String>();
	StringBuffer sortedString = new StringBuffer();

	// Splits on commas only. Empty tokens between consecutive commas are skipped, but a blank
	// token such as " " becomes "".
	StringTokenizer tokenizer = new StringTokenizer(actions, ",");

	while (tokenizer.hasMoreTokens()) {
	    String str = tokenizer.nextToken();
	    addToSortedVector(str.trim(), strings);
	}
	int numStrings = strings.size();

	// With zero tokens, canonicalActionArray stays null and the returned string is "".
	if (numStrings > 0) {
	    canonicalActionArray = new String[numStrings];

	    // first entry doesn't need comma separator
	    String s = strings.elementAt(0).trim();
	    canonicalActionArray[0] = s;
	    sortedString.append(s);

	    // other entries
	    for (int index = 1; index < numStrings; index++) {
		s = strings.elementAt(index).trim();
		canonicalActionArray[index] = s;
		sortedString.append("," + s);
	    }
	}

	return sortedString.toString();
    }

    /*
     * Add a string to the sorted vector of strings
     */
    private void addToSortedVector(String newStr, java.util.Vector<String> strings) {
	// lower case it
	newStr = newStr.toLowerCase();

	// find position
	int index = 0;
	// Lower-cases the token and inserts it before the first strictly greater entry, so equal
	// entries stay. For example, "Write, read" becomes "read,write".
	for (String str : strings) {
	    if (str.compareTo(newStr) > 0) {
		break;
	    }
	    index++;
	}

	// insert
	strings.insertElementAt(newStr, index);
    }
}
