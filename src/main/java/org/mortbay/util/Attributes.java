package org.mortbay.util;

import java.util.Enumeration;

/**
 * Contract for storing, reading and removing objects under string names.
 */
public interface Attributes {
	public abstract void removeAttribute(String s);

	public abstract void setAttribute(String s, Object o);

	public abstract Object getAttribute(String s);

	public abstract Enumeration<String> getAttributeNames();

	public abstract void clearAttributes();
}
