/*
 * Seals library packages against later additions through cardvm.Classes. Each public entry point
 * takes a dotted package name and turns it into slash form, so "a.b.c" becomes "a/b/c". It then
 * checks whether that name is already sealed and seals it only if it is not. The ext methods pass
 * true as the last argument to cardvm.Classes and the classic methods pass false.
 */
package com.sun.javacard.cm.impl;

// Seals library packages by their manifest through native code.
public final class PackageSealer {
	
	/**
	 * A null name returns without doing anything. A name that is already sealed throws before
	 * sealPackage is reached, so a package is never sealed twice through this method.
	 */
	public static void sealExtLibrayPackageByManifest(String packageName, int bundleID) throws Exception {
		if (packageName == null) {
			return;
		}
		packageName = packageName.replace('.', '/');
		if (isExtLibraryPackageSealed0(packageName)) {
			throw new Exception("Cannot seal package "+ packageName +". This package already exists (or) sealed.");
		}
		sealExtLibrayPackageByManifest0(packageName, bundleID);
	}
	
	public static boolean isExtLibraryPackageSealed0(String packageName) {
		return cardvm.Classes.isPackageSealed(packageName, true);
	}
	public static void sealExtLibrayPackageByManifest0(String packageName, int bundleID) {
		cardvm.Classes.sealPackage(packageName, bundleID, true);
	}

	/**
	 * This is the same flow as the ext variant, but every cardvm.Classes call passes false.
	 */
	public static void sealClassicLibrayPackageByManifest(String packageName, int bundleID) throws Exception {
		if (packageName == null) {
			return;
		}
		packageName = packageName.replace('.', '/');
		if (isClassicLibraryPackageSealed0(packageName)) {
			throw new Exception("Cannot seal package "+ packageName +". This package already exists (or) sealed.");
		}
		sealClassicLibrayPackageByManifest0(packageName, bundleID);
	}
	
	public static boolean isClassicLibraryPackageSealed0(String packageName) {
		return cardvm.Classes.isPackageSealed(packageName, false);
	}
	public static void sealClassicLibrayPackageByManifest0(String packageName, int bundleID) {
		cardvm.Classes.sealPackage(packageName, bundleID, false);
	}
}
