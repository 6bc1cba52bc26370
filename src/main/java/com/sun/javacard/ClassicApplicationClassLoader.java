/*
 * Creates a level-3 loader for a classic applet bundle, parented by the classic-library loader. It
 * normalizes the given path and forwards the bundle id and the classic-applet app type.
 */
package com.sun.javacard;

import com.sun.javacard.spi.cardmgmt.ApplicationGroup;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class ClassicApplicationClassLoader extends ClassLoader {

	private static final int LEVEL = 3;
	
	public ClassicApplicationClassLoader(String extClasspath, int bundleID) {
		super(ClassicLibraryClassLoader.getClassicLibraryClassLoader(), extClasspath, LEVEL);
		setBundleID(bundleID);
		setAppType(ApplicationGroup.TYPE_CLASSIC_APPLET);
	}
	
	
}
