/*
 * Creates a level-3 loader whose class path is a bundle jar, parented by the extension-library
 * loader, then forwards its bundle id and app type.
 */
package com.sun.javacard;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class GroupLibraryClassLoader extends ClassLoader {
	
	private static final int LEVEL = 3;

	GroupLibraryClassLoader(String bundleJar, int bundleID, int appType) {
		super(ExtensionLibraryClassLoader.getExtensionLibraryClassLoader(), bundleJar, LEVEL);
		setBundleID(bundleID);
		setAppType(appType);
	}

}
