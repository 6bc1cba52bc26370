package org.mortbay.util;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * URI path helpers: joining, decoding and canonicalizing the path part of a URI.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class URIUtil {

	/**
	 * Joins two paths with exactly one '/' between them. A null or empty part gives the other
	 * one, and a query or fragment on p1 stays after the joined path, so
	 * addPaths("/a?x=1", "b") gives "/a/b?x=1".
	 */
	public static String addPaths(String p1, String p2) {
		if (p1 == null || p1.length() == 0) {
			if (p1 != null && p2 == null)
				return p1;
			return p2;
		}
		if (p2 == null || p2.length() == 0)
			return p1;

		int split = p1.indexOf(';');
		if (split < 0)
			split = p1.indexOf('?');
		if (split == 0)
			return p2 + p1;
		if (split < 0)
			split = p1.length();

		StringBuffer buf = new StringBuffer(p1.length() + p2.length() + 2);
		buf.append(p1.substring(0, split));
		if (buf.charAt(split - 1) == '/') {
			if (p2.startsWith("/"))
				buf.append(p2.substring(1));
			else
				buf.append(p2);
		} else {
			if (!p2.startsWith("/"))
				buf.append('/');
			buf.append(p2);
		}
		buf.append(p1.substring(split));
		return buf.toString();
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
	 * Removes "." segments and resolves ".." segments against the segment before them, so
	 * "/a/./b/../c" gives "/a/c". A ".." that would climb above the root gives null.
	 */
	public static String canonicalPath(String path) {
		if (path == null || (path.indexOf("/.") < 0 && !path.startsWith(".")))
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
