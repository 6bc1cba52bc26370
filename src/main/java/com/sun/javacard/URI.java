package com.sun.javacard;

import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * A URI reference, <code>[scheme:][//authority][path][?query][#fragment]</code>, or an opaque
 * <code>scheme:rest</code>, with resolution and normalization. An empty authority is kept as one:
 * <code>sio:///app/</code> has the authority "" and resolves <code>svc</code> to
 * <code>sio:///app/svc</code>, and normalizing keeps the <code>///</code>.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public final class URI {

	private static final String ILLEGAL = " \"<>\\^`{|}";

	private String scheme;

	/** Null when there is no "//"; "" when it is empty. */
	private String authority;

	/** Null for an opaque URI. */
	private String path;

	private String opaquePart;

	private String query;

	private String fragment;

	private String string;

	/**
	 * Parses a URI reference.
	 * 
	 * @param str the URI string
	 * @throws IllegalArgumentException if the string is not a valid URI
	 * @throws NullPointerException if the string is null
	 */
	public URI(String str) {
		string = str;
		parse(str);
	}

	/**
	 * Builds the URI <code>scheme:ssp#fragment</code>.
	 * 
	 * @param scheme the scheme, or null
	 * @param ssp the scheme-specific part
	 * @param fragment the fragment, or null
	 * @throws IllegalArgumentException if the result is not a valid URI
	 */
	public URI(String scheme, String ssp, String fragment) {
		this(((scheme == null) ? "" : scheme + ":") + ssp + ((fragment == null) ? "" : "#" + fragment));
	}

	private URI(String scheme, String authority, String path, String query, String fragment) {
		this.scheme = scheme;
		this.authority = authority;
		this.path = path;
		this.query = query;
		this.fragment = fragment;
		StringBuffer sb = new StringBuffer();
		if (scheme != null) {
			sb.append(scheme).append(':');
		}
		if (authority != null) {
			sb.append("//").append(authority);
		}
		sb.append(path);
		if (query != null) {
			sb.append('?').append(query);
		}
		if (fragment != null) {
			sb.append('#').append(fragment);
		}
		string = sb.toString();
	}

	/**
	 * Parses a URI reference.
	 * 
	 * @param str the URI string
	 * @return the URI
	 * @throws IllegalArgumentException if the string is not a valid URI
	 */
	public static URI create(String str) {
		return new URI(str);
	}

	private void parse(String str) {
		checkCharacters(str);
		String rest = str;
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			fragment = rest.substring(hash + 1);
			rest = rest.substring(0, hash);
		}
		int colon = rest.indexOf(':');
		if (colon >= 0 && colon < firstIndexOf(rest, "/?")) {
			scheme = rest.substring(0, colon);
			checkScheme(scheme);
			rest = rest.substring(colon + 1);
			if (!rest.startsWith("/")) {
				if (rest.length() == 0) {
					throw new IllegalArgumentException("Expected scheme-specific part: " + str);
				}
				opaquePart = rest;
				return;
			}
		}
		int question = rest.indexOf('?');
		if (question >= 0) {
			query = rest.substring(question + 1);
			rest = rest.substring(0, question);
		}
		if (rest.startsWith("//")) {
			int slash = rest.indexOf('/', 2);
			if (slash < 0) {
				slash = rest.length();
			}
			authority = rest.substring(2, slash);
			rest = rest.substring(slash);
		}
		path = rest;
	}

	private static int firstIndexOf(String str, String chars) {
		for (int i = 0; i < str.length(); i++) {
			if (chars.indexOf(str.charAt(i)) >= 0) {
				return i;
			}
		}
		return str.length();
	}

	private static void checkScheme(String scheme) {
		if (scheme.length() == 0) {
			throw new IllegalArgumentException("Expected scheme name");
		}
		for (int i = 0; i < scheme.length(); i++) {
			char c = scheme.charAt(i);
			boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			if (!letter && (i == 0 || !((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'))) {
				throw new IllegalArgumentException("Illegal character in scheme name: " + scheme);
			}
		}
	}

	private static void checkCharacters(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < 0x20 || c == 0x7f || ILLEGAL.indexOf(c) >= 0) {
				throw new IllegalArgumentException("Illegal character at index " + i + ": " + str);
			}
			if (c == '%' && (i + 2 >= str.length() || Character.digit(str.charAt(i + 1), 16) < 0
					|| Character.digit(str.charAt(i + 2), 16) < 0)) {
				throw new IllegalArgumentException("Malformed escape at index " + i + ": " + str);
			}
		}
	}

	/**
	 * Resolves a reference against this URI.
	 * 
	 * @param str the reference
	 * @return the resolved URI
	 * @throws IllegalArgumentException if the reference is not a valid URI
	 */
	public URI resolve(String str) {
		return resolve(create(str));
	}

	/**
	 * Resolves a reference against this URI. A reference with a scheme, or any reference against
	 * an opaque URI, is returned as it is; otherwise the result takes this URI's scheme, and its
	 * authority, even an empty one, unless the reference has its own.
	 * 
	 * @param uri the reference
	 * @return the resolved URI
	 */
	public URI resolve(URI uri) {
		if (uri.scheme != null || uri.isOpaque() || isOpaque()) {
			return uri;
		}
		String newAuthority = authority;
		String newPath;
		String newQuery = uri.query;
		if (uri.authority != null) {
			newAuthority = uri.authority;
			newPath = normalizePath(uri.path, false);
		} else if (uri.path.length() == 0) {
			newPath = path;
			if (newQuery == null) {
				newQuery = query;
			}
		} else if (uri.path.startsWith("/")) {
			newPath = normalizePath(uri.path, false);
		} else if (authority != null && path.length() == 0) {
			newPath = normalizePath("/" + uri.path, false);
		} else {
			newPath = normalizePath(path.substring(0, path.lastIndexOf('/') + 1) + uri.path, false);
		}
		return new URI(scheme, newAuthority, newPath, newQuery, uri.fragment);
	}

	/**
	 * Normalizes the path: drops "." segments, a ".." segment with the segment before it, and
	 * repeated slashes. A ".." that begins a relative path stays. Scheme, authority (an empty one
	 * too), query and fragment are kept.
	 * 
	 * @return the normalized URI, or this URI if it is already normalized
	 */
	public URI normalize() {
		if (isOpaque()) {
			return this;
		}
		String newPath = normalizePath(path, true);
		if (newPath.equals(path)) {
			return this;
		}
		return new URI(scheme, authority, newPath, query, fragment);
	}

	private static String normalizePath(String path, boolean keepLeadingParent) {
		if (path.length() == 0) {
			return path;
		}
		boolean absolute = path.charAt(0) == '/';
		Vector<String> segments = new Vector<String>();
		boolean trailingSlash = path.endsWith("/");
		int start = absolute ? 1 : 0;
		while (start <= path.length()) {
			int end = path.indexOf('/', start);
			if (end < 0) {
				end = path.length();
			}
			String segment = path.substring(start, end);
			boolean last = end == path.length();
			if (segment.equals(".")) {
				trailingSlash |= last;
			} else if (segment.equals("..")) {
				if (segments.size() > 0 && !segments.lastElement().equals("..")) {
					segments.removeElementAt(segments.size() - 1);
				} else if (!absolute && keepLeadingParent) {
					segments.addElement(segment);
				}
				trailingSlash |= last;
			} else if (segment.length() > 0) {
				segments.addElement(segment);
			}
			start = end + 1;
		}
		StringBuffer sb = new StringBuffer(absolute ? "/" : "");
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(segments.elementAt(i));
		}
		if (trailingSlash && segments.size() > 0) {
			sb.append('/');
		}
		return sb.toString();
	}

	/**
	 * @return the scheme, or null if there is none
	 */
	public String getScheme() {
		return scheme;
	}

	/**
	 * @return the authority as written, "" if it is empty, or null if there is none
	 */
	public String getRawAuthority() {
		return authority;
	}

	/**
	 * @return the path as written, or null if the URI is opaque
	 */
	public String getRawPath() {
		return path;
	}

	/**
	 * @return the query as written, or null if there is none
	 */
	public String getRawQuery() {
		return query;
	}

	/**
	 * @return the fragment as written, or null if there is none
	 */
	public String getRawFragment() {
		return fragment;
	}

	/**
	 * @return whether the URI has a scheme
	 */
	public boolean isAbsolute() {
		return scheme != null;
	}

	/**
	 * @return whether the URI has a scheme and a part after it that does not start with '/'
	 */
	public boolean isOpaque() {
		return opaquePart != null;
	}

	public String toString() {
		return string;
	}
}
