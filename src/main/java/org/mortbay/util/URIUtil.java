package org.mortbay.util;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * URI path helpers: joining, decoding and canonicalizing the path part of a URI.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class URIUtil {

	/**
	 * Joins two paths with exactly one '/' between them; a null p2 gives p1 as it is.
	 */
	public static String addPaths(String p1, String p2) {
		if (p2 == null)
			return p1;
		if (p1.endsWith("/") && p2.startsWith("/"))
			return p1 + p2.substring(1);
		return p1.endsWith("/") || p2.startsWith("/") ? p1 + p2 : p1 + "/" + p2;
	}

	/**
	 * Decodes %XX escapes as UTF-8 bytes: a malformed sequence becomes '?', one left unfinished
	 * at the end is dropped, and a '%' not followed by two hex digits is kept as it is.
	 */
	public static String decodePath(String path) {
		if (path == null || path.indexOf('%') < 0)
			return path;
		Utf8StringBuffer buf = new Utf8StringBuffer(path.length());
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '%' && i + 2 < path.length() && Character.digit(path.charAt(i + 1), 16) >= 0
					&& Character.digit(path.charAt(i + 2), 16) >= 0) {
				buf.append((byte) Integer.parseInt(path.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 0x80) {
				buf.append((byte) c);
			} else {
				buf.getStringBuffer().append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Removes "." and empty segments and resolves ".." segments against the segment before them,
	 * so "/a/./b/../c" and "/a//c" give "/a/c". A ".." that would climb above the root gives null.
	 */
	public static String canonicalPath(String path) {
		if (path == null || (path.indexOf("/.") < 0 && path.indexOf("//") < 0 && !path.startsWith(".")))
			return path;
		java.util.Vector<String> segments = new java.util.Vector<String>();
		int start = 0;
		boolean absolute = path.startsWith("/");
		boolean directory = false;
		while (start <= path.length()) {
			int end = path.indexOf('/', start);
			if (end < 0)
				end = path.length();
			String segment = path.substring(start, end);
			directory = segment.equals(".") || segment.equals("..") || segment.length() == 0;
			if (segment.equals("..")) {
				if (segments.size() == 0)
					return null;
				segments.removeElementAt(segments.size() - 1);
			} else if (!segment.equals(".") && segment.length() > 0) {
				segments.addElement(segment);
			}
			start = end + 1;
		}
		StringBuffer buf = new StringBuffer(path.length());
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0 || absolute)
				buf.append('/');
			buf.append(segments.elementAt(i));
		}
		if (directory && (buf.length() == 0 || buf.charAt(buf.length() - 1) != '/'))
			buf.append('/');
		return buf.toString();
	}
}
