/*
 * Provides the single classic-library loader, with id 2 and the shareable-interface loader as
 * parent. It is registered with the VM at class initialization and then tagged with the
 * classic-library app type.
 */
package com.sun.javacard;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.spi.cardmgmt.Library;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public final class ClassicLibraryClassLoader extends ClassLoader {

	private static final int ID = 2;

	private static final int LEVEL = 2;

	private static final int BUNDLE_ID = 2;

	private static final ClassicLibraryClassLoader classicLibraryClassLoader = getNewClassicLibraryClassLoader();

	private static ClassicLibraryClassLoader getNewClassicLibraryClassLoader() {
		ClassicLibraryClassLoader clcl = new ClassicLibraryClassLoader();
		NativeMethods.setJCREentry(clcl, false);
		return clcl;
	}

	public static ClassicLibraryClassLoader getClassicLibraryClassLoader() {
		return classicLibraryClassLoader;
	}

	/**
	 * Fields are set directly instead of through the base constructor, so the class path stays ""
	 * rather than "/". initClassLoader0 runs before setAppType forwards a value for id 2.
	 */
	private ClassicLibraryClassLoader() {
		id = ID;
		parent = ShareableInterfaceClassLoader.getShareableInterfaceClassLoader();
		classPath = "";
		preloaded = false;
		initClassLoader0(id, parent.id, classPath, LEVEL, BUNDLE_ID);
		setAppType(Library.TYPE_CLASSIC_LIB);

	}


}
