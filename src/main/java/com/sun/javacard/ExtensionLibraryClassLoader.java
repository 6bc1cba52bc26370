/*
 * Provides the single extension-library loader (id 3), parented by the shareable-interface loader.
 * loadEL loads a library's classes with the library path as the class path. On success it appends
 * an entry of the form ";bundleID,path" to the accumulated class path. getResourceAsStream parses
 * those entries back to learn which bundle a resource came from, and records that bundle with the
 * opened stream.
 */
package com.sun.javacard;

import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.spi.cardmgmt.Library;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public final class ExtensionLibraryClassLoader extends ClassLoader {

	private static final int ID = 3;

	private static final int LEVEL = 2;

	private static final int BUNDLE_ID = 3;

	private static final ExtensionLibraryClassLoader extensionLibraryClassLoader = getNewExtensionLibraryClassLoader();
	 
	private static ExtensionLibraryClassLoader getNewExtensionLibraryClassLoader() {
		ExtensionLibraryClassLoader elcl = new ExtensionLibraryClassLoader();
		NativeMethods.setJCREentry(elcl, false);
		return elcl;
	}
	
	public static ExtensionLibraryClassLoader getExtensionLibraryClassLoader() {
		return extensionLibraryClassLoader;
	}

	/**
	 * Fields are assigned directly, bypassing the base constructor, so the class path stays ""
	 * rather than "/".
	 */
	private ExtensionLibraryClassLoader() {
		id = ID;
		parent = ShareableInterfaceClassLoader.getShareableInterfaceClassLoader();
		classPath = "";
		preloaded = false;
		initClassLoader0(id, parent.id, classPath, LEVEL, BUNDLE_ID);
		setAppType(Library.TYPE_EXTENSION_LIB);

	}

	public void loadEL(Vector<String> elClasses, String elClasspath)
			throws ClassNotFoundException {

		// The old path is saved so that a failed load can restore it.
		StringBuffer existingCP = new StringBuffer(getClassPath());
		setClassPath(elClasspath);

		for (String className : elClasses) {
			Logger.debug("ExtensionLibraryClassLoader: Loading " + className);

			try {
				loadClass(className);
			} catch (ClassNotFoundException ex) {
				// Roll back the change to class path
				setClassPath(existingCP.toString());
				throw ex;
			}
		}

		// if no exception occurs, then preserve the change
		existingCP.append(';').append(getBundleID()).append(',').append(elClasspath);
		// For example, with an old path of "" and bundle id 5, loading "lib/a" builds ";5,lib/a",
		// which setClassPath stores as ";5,lib/a/".
		setClassPath(existingCP.toString());

	}

	public java.io.InputStream getResourceAsStream(String name) {
		java.io.InputStream is = null;
		int bundleId = 0;

		// Must make sure to call the getResourceAsStream on the
		// parent bootstrap class loader to get resources from
		// system jar file.
		Logger.debug("    getResourceAsStream()", name);
		Logger.debug("    ", name);
		if (parent != null) {
			is = parent.getResourceAsStream(name);
		}
		if (is == null && classPath != null) {
			// Entries are split on spaces and ';', unlike the base class, which splits on ':'.
			StringTokenizer st = new StringTokenizer(classPath, " ;");
			String cpElement = null;
			String cp = null;
			FileConnection fc = null;

			// Now walk through the classpath and look for the file.
			// If found, open it and return.

			while (st.hasMoreTokens()) {
			
				cp = st.nextToken(); //this includes bundleId and pathOrURL
				int commaIndex = cp.indexOf(',');
				
				// For "5,lib/a/" the comma is at index 1, which gives the element "lib/a/" and,
				// once the file exists, bundle id 5.
				cpElement = cp.substring(commaIndex + 1);
				Logger.debug("   cpElement and name in getResourceAsStream of extensionLibraryClassLoader ",cpElement,name);
				fc = new FileConnection(cpElement, name);
				
				try {
					if (fc.exists()) {
						Logger.debug("This resource "+ name + " exists");
						is = fc.openInputStream();
						bundleId = Integer.valueOf(cp.substring(0, commaIndex));
												
						if (NativeMethods.getCurrentContext() == 0 && NativeMethods.getPreviousContext() != 0){
							NativeMethods.transferOwnershipToPreviousContext(is);
						}
						// The stream is registered with its bundle id after any ownership
						// transfer.
						NativeMethods.storeStream(is, bundleId);
						return is;
					}
				} catch (IOException e) {
					// TODO - print to debug log should be enough.
				}
			}
		}
		return is;
	}
	
	
}
