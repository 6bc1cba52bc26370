package com.sun.javacard.cm.impl;

// Seals library packages by their manifest through native code.
public final class PackageSealer {
	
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
	
	public static native boolean isExtLibraryPackageSealed0(String packageName);
	public static native void sealExtLibrayPackageByManifest0(String packageName, int bundleID);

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
	
	public static native boolean isClassicLibraryPackageSealed0(String packageName);
	public static native void sealClassicLibrayPackageByManifest0(String packageName, int bundleID);
}
