/*
 * Resolves a class by name through a class loader. When none is given, it uses the current
 * context's loader, and if that is also null it looks the class up through the system accessor.
 */
package org.mortbay.util;

import com.sun.javacard.ContextManager;
import com.sun.javacard.util.JCSystemAccessor;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class Loader {

	public static Class<?> loadClass(Class<?> loadClass, String name, com.sun.javacard.ClassLoader loader)
			throws ClassNotFoundException {
		// Delegates with checkParents set to false.
		return loadClass(loadClass, name, false, loader);
	}

	/* ------------------------------------------------------------ */
	public static Class<?> loadClass(Class<?> loadClass, String name, boolean checkParents,
			com.sun.javacard.ClassLoader loader) throws ClassNotFoundException {
		if (loader == null) {
			// A null loader is replaced by the one the current context handler supplies.
			loader = ContextManager.getCurrentContext().getContextHandler().getClassLoader();
		}

		if (loader != null) {
			return loader.loadClass(name);
		} else {
			// Reached only when both the given loader and the context's loader are null; the
			// lookup goes by name alone.
			return JCSystemAccessor.getJCSystemAccessor().getClassForName(name);
		}
	}
}
