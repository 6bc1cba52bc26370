/*
 * Declares a contract to store, read, list, remove and clear named object values.
 */
package org.mortbay.util;

import java.util.Enumeration;

public interface Attributes {
	public abstract void removeAttribute(String name);

	public abstract void setAttribute(String name, Object value);

	public abstract Object getAttribute(String name);

	public abstract Enumeration<String> getAttributeNames();

	public abstract void clearAttributes();
}
