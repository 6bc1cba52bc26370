/*
 * Creates an application loader at level 4 and forwards its bundle id and app type to the VM. One
 * constructor parents it directly to the extension-library loader; the other puts a new
 * group-library loader for the given jar between the two.
 */
package com.sun.javacard;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class ApplicationModuleClassLoader extends ClassLoader {

	private static final int LEVEL = 4;

	public ApplicationModuleClassLoader(String extClasspath, int bundleID, int appType) {
		super(ExtensionLibraryClassLoader.getExtensionLibraryClassLoader(), extClasspath, LEVEL);
		setBundleID(bundleID);
		setAppType(appType);
	}

	/*
	 * doesn't check for existentiality of bundleJar
	 */
	public ApplicationModuleClassLoader(String extClasspath, String bundleJar, int bundleID, int appType) {
		super(new GroupLibraryClassLoader(bundleJar, bundleID, appType), extClasspath, LEVEL);
		setBundleID(bundleID);
		setAppType(appType);
	}

}
