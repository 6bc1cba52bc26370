package com.sun.javacard.cm.impl;

import com.sun.javacard.ApplicationModuleClassLoader;
import com.sun.javacard.ClassicApplicationClassLoader;
import com.sun.javacard.ClassicLibraryClassLoader;
import com.sun.javacard.ExtensionLibraryClassLoader;
import com.sun.javacard.JarExtractor;
import com.sun.javacard.Logger;
import com.sun.javacard.cm.impl.jcad.JCPlatformAppDesc;
import com.sun.javacard.cm.impl.jcrd.JCRuntimeDesc;
import com.sun.javacard.cm.impl.jcrd.Util;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.spi.cardmgmt.ApplicationGroup;
import com.sun.javacard.spi.cardmgmt.DeploymentException;
import com.sun.javacard.spi.cardmgmt.DeploymentUnit;
import com.sun.javacard.spi.cardmgmt.DeploymentUnitLoader;
import com.sun.javacard.spi.cardmgmt.Library;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * This is a helper class to load applet and library JAR files.
 * 
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class DeploymentUnitLoaderImpl {

	// Singleton instance of the DeploymentUnitLoaderImpl
	private static DeploymentUnitLoaderImpl myInstance = new DeploymentUnitLoaderImpl();

	/**
	 * Make sure the DeploymentUnitLoader is initialized.
	 */
	static {
		// Loading this class forces DeploymentUnitLoader to initialize first, so its singleton
		// exists before any deployment unit is loaded.
		DeploymentUnitLoader.getDeploymentUnitLoader();
	}

	/**
	 * Package names which applications can't use.
	 */
	private Vector<String> restrictedPackages = new Vector<String>(){
		{
			// Each prefix ends with a dot, so only whole package segments match.
			// "com.sun.javacard.X" is restricted, "com.sun.javacardfoo.X" is not. Matching is
			// case-sensitive.
			addElement("com.sun.cldc.");
			addElement("com.sun.javacard.");
			addElement("com.sun.lorvozo.");
			addElement("com.sun.midp.");
			addElement("com.sun.spot.");
			addElement("com.sun.spotx.");
            addElement("org.mortbay.");
		}
	};
	
	/**
	 * Every bundle directory is this root plus a per-type name and a counter, e.g.
	 * "/eeprom/apps/_appbundle_classicLib1".
	 */
	private static final String JC_FILE_ROOT = "/eeprom/apps/_appbundle_";

	/**
	 * These counters only increase. They are never decremented on unload or on a failed load, so a
	 * directory name is not handed out twice while the class is loaded.
	 */
	private static int classicAppBundleLoadCount = 0;

	private static int extendedAppBundleLoadCount = 0;

	private static int webAppBundleLoadCount = 0;

	private static int classicLibLoadCount = 0;

	private static int extensionLibLoadCount = 0;
	
	private static Vector<DeploymentUnit> loadedDeploymentUnits = new Vector<DeploymentUnit>();
	private static String BUNDLE_MANIFEST = "META-INF/MANIFEST.MF";

	/**
	 * Get the singleton instance of DeploymentUnitLoaderImpl
	 * 
	 * @return The singleton instance
	 */
	public static DeploymentUnitLoaderImpl getDeploymentUnitLoaderImpl() {
		return myInstance;
	}
    
    /**
     * This enumerates the shared vector itself, not a copy.
     */
    public Enumeration<DeploymentUnit>getLoadedDeploymentUnits(){
        return loadedDeploymentUnits.elements();
    }

    public void addToLoadedBundlesList(ApplicationBundleImpl appBundle){
        loadedDeploymentUnits.addElement(appBundle);
    }
	/**
	 * Return an Enumeration of all loaded DeploymentUnits of the desired type.
	 * 
	 * @param type
	 *            The type for which the list of loadedDeploymentUnits is needed.
	 * @return Enumeration of loaded DeploymentUnit objects
	 */
	public Enumeration<DeploymentUnit> getLoadedDeploymentUnits(byte type) {

		// The result is a new vector, so later loads or unloads do not change it. It is empty when
		// no unit has the requested type.
		Vector<DeploymentUnit> deploymentUnitsOfReqType = new Vector<DeploymentUnit>();

		for (DeploymentUnit du : loadedDeploymentUnits) {
			if (du.getType() == type) {
				deploymentUnitsOfReqType.addElement(du);
			}
		}

		return deploymentUnitsOfReqType.elements();
	}

	public static void removeDeploymentUnit(DeploymentUnit du) {
		loadedDeploymentUnits.removeElement(du);
	}

	/**
	 * Load a JAR file as a new deployment unit.
	 * 
	 * @param type
	 *            The type of the deployment unit.
	 * @param is
	 *            An InputStream containing JAR file archive that will be
	 *            treated as data.
	 * @return A handle to access the loaded deployment unit.
	 * @throws IllegalArgumentException
	 *             If the type does not match the bundle's descriptor
	 * @throws DeploymentException
	 *             If one or more classes could not be linked
	 * @throws IOException
	 *             If an I/O error occurs while reading the data
	 * 
	 */
	public DeploymentUnit load(byte type, InputStream is)
			throws IllegalArgumentException, DeploymentException, IOException {		
		
		// The access check runs only for a non-null stream. The ownership transfer below runs
		// either way.
		if (is != null) {
			NativeMethods.checkPreviousContextAccess(is);
		}
		NativeMethods.transferOwnershiptoContext(is,0,0);
		
		// Read the entire data
		byte[] jarData = readCompletely(is);
		// Get the new bundle id
		int newBundleId = IDManager.getNextBundleId();
		// Get the path to which this bundle will be extracted
		String bundlePath = getFilePathForNewBundle(type);

		FileConnection fc = new FileConnection(bundlePath);
		DeploymentUnit newlyLoadedDeploymentUnit = null;
		/*
		 * The DeploymentException & Arguement Exception are not wrapped
		 * 
		 */
		// make it non-preemptive
		NativeMethods.setNonPreemptive(Thread.currentThread());
		// Non-preemptive mode is set before the try, so loading and every cleanup path run under
		// it.
		try {
			switch (type) {
			case Library.TYPE_CLASSIC_LIB:
			case Library.TYPE_EXTENSION_LIB:
				newlyLoadedDeploymentUnit = loadLibrary(fc, type, jarData,
						bundlePath, newBundleId);
				break;
			case ApplicationGroup.TYPE_WEB:
			case ApplicationGroup.TYPE_EXTENDED_APPLET:
			case ApplicationGroup.TYPE_CLASSIC_APPLET:
				// OutOfMemoryError is an Error, so the catch (Exception) below would miss it.
				// Converting it here makes a failed extract still reach cleanupAfterFailedLoad.
				try {
					// extract the entire bundle in one go
					extract(fc, jarData, null);
				} catch (OutOfMemoryError err) {
					// Throw DeploymentException instead of error
					throw new DeploymentException(err.getMessage(),err);
				}
				newlyLoadedDeploymentUnit = loadApplicationBundle(fc, type,
						bundlePath, newBundleId);
			}
			// Remove .class files after the loading has been done
			removeClassFiles(fc);
			// A unit is listed only after its classes loaded and their files were removed without
			// error. Failures go to the catch blocks and are never added.
			loadedDeploymentUnits.addElement(newlyLoadedDeploymentUnit);
		} catch (IllegalArgumentException ile) {
			// Each failure path deletes the extracted directory, frees the bundle id and clears
			// the loading flag before rethrowing.
			cleanupAfterFailedLoad(fc, newBundleId);
			// Throw this exception without wrapping
			throw ile;
		} catch (IOException ioe) {
			cleanupAfterFailedLoad(fc, newBundleId);
			// Throw this exception without wrapping
			throw ioe;
		} catch (DeploymentException de) {
			cleanupAfterFailedLoad(fc, newBundleId);
			// Throw this exception without wrapping
			throw de;
		} catch (Exception e) {
			// Only exception types outside the three above get wrapped. IllegalArgumentException,
			// IOException and DeploymentException reach the caller unchanged.
			cleanupAfterFailedLoad(fc, newBundleId);
			// Wrap anything else.
			throw new DeploymentException(e.getMessage(), e);
		}

		return newlyLoadedDeploymentUnit;
	}

	/**
	 * Cleanup of the bundle that failed to load.
	 * 
	 * @param fc
	 *            FileConnection corresponding to this bundle folder
	 * @param bundleId
	 *            Handle for this bundle
	 */
	private void cleanupAfterFailedLoad(FileConnection fc, int bundleId) {
		// A failed delete is only logged, so that the bundle id below is still released.
		try {
			fc.delete();
		} catch (IOException e) {
			Logger.debug("FileConnection.delete threw IOException");
			e.printStackTrace();
		}

		// Remove the bundleId and reset isLoading flag.
		IDManager.removeBundleId(bundleId);
		// Passing 0 clears the loading state set by setIsLoading(bundleId) during class loading.
		NativeMethods.setIsLoading(0);
	}

	/**
	 * Remove the .class files from a loaded bundle.
	 * 
	 * @param fc
	 *            FileConnection from which .class files will be removed.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	private void removeClassFiles(FileConnection fc) throws IOException {
		// This walks subdirectories recursively and deletes only regular files whose names end in
		// ".class". Other resources stay in the bundle.
		for (FileConnection child : fc.listFiles()) {
			if (child.isFile() && (child.getName().endsWith(".class"))) {
				child.delete();
			} else if (child.isDirectory()) {
				removeClassFiles(child);
			}
		}
	}

	/**
	 * Reads the entire contents of an InputStream.
	 * 
	 * @param is
	 *            The stream which is to be read completely.
	 * @return A byte array containing the data read.
	 * @throws IOException
	 *             If an I/O error occurs while reading the stream.
	 */
	private byte[] readCompletely(InputStream is) throws IOException {
		ByteArrayOutputStream aos = new ByteArrayOutputStream(is.available());
		byte newlyRead[] = new byte[256];
		int len;

		// The buffer reads 256 bytes at a time, and the array grows as needed beyond the initial
		// available() estimate.
		while ((len = is.read(newlyRead)) > 0) {
			aos.write(newlyRead, 0, len);
		}

		return aos.toByteArray();
	}

	/**
	 * Load a library bundle of the desired type.
	 * 
	 * @param bundleDir
	 *            FileConnection corresponding to the library bundle directory.
	 * @param type
	 *            Type of the library to be loaded.
	 * @param jarData
	 *            The byte array which contains contents of the JAR file.
	 * @param bundlePath
	 *            The path to which the JAR file will be extracted.
	 * @return A new LibraryImpl object corresponding to this library bundle.
	 * @throws IOException
	 *             In case of I/O error
	 * @throws DeploymentException
	 *             If the library could not be loaded.
	 */
	private DeploymentUnit loadLibrary(FileConnection bundleDir, byte type,
			byte[] jarData, String bundlePath, int newBundleId)
			throws IOException, DeploymentException {
		com.sun.javacard.ClassLoader classLoader = null;		
		// Vector to store the class names to load
		Vector<String> libraryClasses = new Vector<String>();

		// Passing a vector makes extract fill it with dotted class names, e.g. "com/foo/A.class"
		// becomes "com.foo.A".
		try {
			// This will populate libraryClasses with the class names in the
			// JAR archive
			extract(bundleDir, jarData, libraryClasses);
		} catch (OutOfMemoryError err) {
			// Throw DeploymentException instead of error
			throw new DeploymentException(err.getMessage(),err);
		}
		
		Vector<String> sealedPackages = null;
		FileConnection mf = new FileConnection(bundleDir,
				BUNDLE_MANIFEST);

		if (mf.exists()) {
			InputStream is = mf.openInputStream();		
			try {
				// Package names are taken relative to the bundle root, so the root path length is
				// what gets cut off each file path.
				int bundleDirNameLength = bundleDir.getAbsolutePath().length();
				// Apply the sealing to the required packages at JCRE_PRIVILEGED
				// level
				// Obtain the list of packages from the manifest
		        sealedPackages = getSealedPkgsList(new BufferedReader(new InputStreamReader(is)),
		                                           bundleDirNameLength, bundleDir);
				// Now seal the packages
				for (String pkgName : sealedPackages) {
					// Type 1 seals through the extension-library path. Any other type reaching
					// here, which is type 0, seals as a classic library.
					if (type == Library.TYPE_EXTENSION_LIB) {
						PackageSealer.sealExtLibrayPackageByManifest(
								pkgName, newBundleId);
					} else {
						PackageSealer.sealClassicLibrayPackageByManifest(
								pkgName, newBundleId);
					}
				}
			} catch (Exception e) {
				throw new DeploymentException(e.getMessage(), e);
			} finally {
				is.close();
			}
		}
		
		// Get the correct classLoader
		switch (type) {
		case Library.TYPE_CLASSIC_LIB:
			classLoader = ClassicLibraryClassLoader.getClassicLibraryClassLoader();
			break;

		case Library.TYPE_EXTENSION_LIB:
			classLoader = ExtensionLibraryClassLoader.getExtensionLibraryClassLoader();
		}

		// The bundle id is set on the shared loader before ownership and loading state refer to it
		// through getBundleID().
		classLoader.setBundleID(newBundleId);
		NativeMethods.transferOwnershiptoContext(sealedPackages,newBundleId,0);
		NativeMethods.setIsLoading(classLoader.getBundleID());
		// Libraries pass no exposed shareable list here. Only the sealed packages are given.
		classLoader.initSIPromoting(null, sealedPackages);		
		
		switch (type) {
		case Library.TYPE_CLASSIC_LIB:
			classLoader.setClassPath(bundlePath);
			// Load the classes in the JAR one by one
			for (String className : libraryClasses) {				
				// Classic library classes load one by one in extraction order. The first failure
				// aborts the whole library.
				try {
				    classLoader.loadClass(className);
				} catch (Exception e) {
					// Dependencies and already-loaded classes of this bundle are dropped before
					// throwing, so no partly linked library remains in the shared loader. The
					// caller then deletes the directory.
					NativeMethods.removeBundleDependencies(newBundleId);
					classLoader.freeClasses(newBundleId);					
					throw new DeploymentException(e.getMessage(), e);
				}
			}
			break;
			
		case Library.TYPE_EXTENSION_LIB:
			try {
				((ExtensionLibraryClassLoader)classLoader).loadEL(libraryClasses, bundlePath);
			} catch (Exception e) {
				NativeMethods.removeBundleDependencies(newBundleId);
				classLoader.freeClasses(newBundleId);
				throw new DeploymentException(e.getMessage(), e);
			}
			break;
		}
	
		// Shareables are processed only after every class of the library has loaded.
		classLoader.processShareables();
		classLoader.doneSIPromoting();
		// This is reached only on success. Failure paths clear the flag in cleanupAfterFailedLoad.
		NativeMethods.setIsLoading(0);
		return new LibraryImpl(type, classLoader, bundleDir, newBundleId);		
	}

	/**
	 * Load an application bundle of the desired type.
	 * 
	 * @param bundleDir
	 *            FileConnection corresponding to the application bundle
	 *            directory.
	 * @param type
	 *            Type of the application.
	 * @param bundlePath
	 *            The path to which the JAR archive has been extracted.
	 * @param newBundleId
	 *            The bundle id of the bundle being loaded
	 * @return A new Application object corresponding to this application
	 *         bundle.
	 * @throws IOException
	 *             If an I/O error occurs.
	 * @throws DeploymentException
	 *             If the bundle could not be loaded.
	 */
	public DeploymentUnit loadApplicationBundle(FileConnection bundleDir,
			byte type, String bundlePath, int newBundleId) throws IOException,
			DeploymentException, UnsupportedEncodingException {

		InputStream is = null;
		JCRuntimeDesc jcrd = null;
		Vector<String> sealedPackages = null;
		// Use the manifest of the bundle to see what packages to seal
		FileConnection mf = new FileConnection(bundleDir, BUNDLE_MANIFEST);

		if (mf.exists()) {
			is = mf.openInputStream();
			// For applications, sealing is resolved under WEB-INF/classes/ for type 10 and
			// APPLET-INF/classes/ otherwise, not the bundle root.
			try {
			    // Obtain the list of packages from the manifest				
		        FileConnection infClassesFolder = new FileConnection(bundleDir, (type == ApplicationGroup.TYPE_WEB) ? "WEB-INF/classes/"
                                                                                    : "APPLET-INF/classes/");

		        // The length of the classes folder path is stripped from file paths to produce
		        // package names.
		        int classesDirNameLength = infClassesFolder.getAbsolutePath().length();
                sealedPackages = getSealedPkgsList(new BufferedReader(new InputStreamReader(is)), classesDirNameLength,
		                                           infClassesFolder);
				
			} catch (Exception e) {
				throw new DeploymentException(e.getMessage(), e);
			} finally {
				is.close();
			}
		}		
		
		// Get the JCRuntimeDesc object for this bundle
		mf = new FileConnection(bundleDir, BUNDLE_MANIFEST);
		// The manifest is reopened because the first stream was consumed by the sealing scan. A
		// bundle without a manifest is rejected here with code "4093".
		if (!mf.exists()) {
			throw new IOException("4093");
		}
		is = mf.openInputStream();
		try {
			jcrd = new JCRuntimeDesc(new BufferedReader(new InputStreamReader(
					is)));
		} catch (Exception e) {
			throw new DeploymentException(e.getMessage(), e);
		} finally {
			is.close();
		}
		// Check if the application type was not missing or not a supported type
		if (jcrd.getAppType() != type) {
			// The runtime descriptor must declare exactly the type requested by the caller,
			// otherwise the bundle is rejected with code "4090".
			throw new IllegalArgumentException("4090");
		}
		NativeMethods.transferOwnershiptoContext(bundlePath,newBundleId,0);
		// The class loader is constructed inside the new bundle's context. The context is switched
		// back to 0 right after.
		NativeMethods.switchContext(newBundleId,0);
		com.sun.javacard.ClassLoader bundleClassLoader = null;
		if (type == ApplicationGroup.TYPE_CLASSIC_APPLET) {
			bundleClassLoader = new ClassicApplicationClassLoader(bundlePath,
					newBundleId);
		} else {
			bundleClassLoader = new ApplicationModuleClassLoader(bundlePath,
					newBundleId, type);
		}
		NativeMethods.switchContext(0, 0);

		ApplicationBundleImpl bundle = null;

		try {
			bundle = new ApplicationBundleImpl(type, jcrd, bundlePath,
					bundleClassLoader, newBundleId);
		} catch (Exception e) {
			// These are rethrown as their own types so load() passes them to the caller unwrapped.
			// Anything else becomes a DeploymentException.
			if (e instanceof UnsupportedEncodingException)
				throw new UnsupportedEncodingException(e.getMessage());
			if (e instanceof IOException)
				throw new IOException(e.getMessage());
			throw new DeploymentException(e.getMessage(), e);
		}
		// Get a list of all modules in this bundle
		Vector<ApplicationModule> appModules = bundle.getAppModules();
		try {
			// Load all the classes in each of the modules one by one
			for (ApplicationModule am : appModules) {
				String appClassPath = am.getAppClassPath();

				// Modules without a class path have no classes to load and are skipped.
				if (appClassPath == null) {
					continue;
				}
				JCPlatformAppDesc jcad = am.getJCAppDesc();
				// Hand the class path over to the new bundle before loading the classes
				NativeMethods.transferOwnershiptoContext(appClassPath,newBundleId,0); 
				bundleClassLoader.setClassPath(appClassPath);
				// Class names to load
				Vector<String> classes = null;
				Vector<String> shareableClasses = null;

				/*
				 * First, get the list of all the classes to be loaded and then
				 * add the dynamically loaded classes to that. Use this list and
				 * call loadClass for each of those classes.
				 */
				switch (type) {
				case ApplicationGroup.TYPE_WEB:
					classes = am.getWebAppDesc().getClassesToLoad();
					break;

				case ApplicationGroup.TYPE_EXTENDED_APPLET:
				case ApplicationGroup.TYPE_CLASSIC_APPLET:
					classes = am.getAppletAppDesc().getAppletClasses();
					break;
				}

				/*
				 * See if there are some classes to load dynamically If the case
				 * of a WebApplication, there will be no JCAppDesc, hence the
				 * null check.
				 */
				if (jcad != null) {
					Vector<String> dynamicallyLoadedClasses = jcad
							.getDynamicallyLoadedClasses();

					if (dynamicallyLoadedClasses != null) {
						for (String className : dynamicallyLoadedClasses) {
							// Check for restricted package names
							if (isRestrictedPackage(className)) {
								// This throw is caught by the catch (Throwable) below. The
								// bundle's classes are freed and the exception reaches the caller
								// wrapped in a DeploymentException.
								throw new SecurityException(
										"Restricted package name in dynamically loaded class : "
												+ className);
							}
							classes.addElement(className);
						}
					}
				}

				// Now load the shareable interface classes
				shareableClasses = am.getExposedSIList();
				if (shareableClasses != null) {
					for (String className : shareableClasses) {
						classes.addElement(className);
					}
				}
				// The owner and context of the shareable list are recorded before transfer, so
				// they can be restored once this module is loaded.
				int shareableClassesOwner = NativeMethods.objectOwner(shareableClasses); 
				int shareableClassesContext = NativeMethods.objectContext(shareableClasses);
				NativeMethods.transferOwnershiptoContext(shareableClasses, newBundleId,0);
				NativeMethods.transferOwnershiptoContext(sealedPackages, newBundleId,0);
				NativeMethods.transferOwnershiptoContext(classes, newBundleId,0);
				// The loading state names the new bundle only while its classes are linked. It is
				// reset to 0 after all modules finish.
				NativeMethods.setIsLoading(newBundleId);
				// Here we will generate proxies for all the shareable classes
				bundleClassLoader.initSIPromoting(shareableClasses,
						sealedPackages);
				// Now load all the classes that have to be loaded
				for (String aClass : classes) {
					// Now load the classes
					NativeMethods.transferOwnershiptoContext(aClass,newBundleId,0);
					// Each class name is handed to the bundle before loadClass. Exposed shareable
					// classes are loaded along with the others.
					bundleClassLoader.loadClass(aClass);
				}
				bundleClassLoader.processShareables();
				bundleClassLoader.doneSIPromoting();
				// Ownership of the shareable list returns to its recorded context and owner once
				// this module is done.
				NativeMethods.transferOwnershiptoContext(shareableClasses, shareableClassesContext , shareableClassesOwner);
			}

			// Since we've now loaded all the classes we set the preloaded flag
			// to true
			bundleClassLoader.setPreloaded(true);
			NativeMethods.setIsLoading(0);

		} catch (Throwable t) { // Catch the linkage/loading errors here
			// Catching Throwable also covers linkage errors. Dependencies and loaded classes of
			// the bundle are released before the failure propagates.
			NativeMethods.removeBundleDependencies(newBundleId);
			bundleClassLoader.freeClasses(newBundleId);
			throw new DeploymentException(t.getMessage(), t);
		}

		if (is != null) {
			is.close();
		}
        
		return bundle;
	}

	/**
	 * get list of all packages in the library				
	 * @param bundleDirNameLength The length of the bundle directory name
	 * @param pkgList             The list of packages to be sealed
	 * @param rootDir             The root directory of the library
	 */
	private static void getListOfPkgsInLibrary(int bundleDirNameLength, Vector<String> pkgList, FileConnection rootDir) {
		
		// A package is a directory that directly holds at least one file. Directories holding only
		// subdirectories add nothing.
		if (rootDir.isFile()) {
		  FileConnection parent = rootDir.getParentFile();
		  // Get the package name by removing the "bundle-path" portion
		  // of the parent directory path
		  String dirName = null;
		  // A file directly in the root gets the name "<default>".
		  if (parent.getAbsolutePath().length() == bundleDirNameLength) {
		      // This is the default package
			  dirName = "<default>";
		  }
		  else {
			  // Example: root "/x" has length 2, so a file in "/x/com/foo" yields "com/foo". Names
			  // keep '/' separators, matching manifest Name values.
			  dirName = parent.getAbsolutePath().substring(bundleDirNameLength);
			  if(dirName.startsWith("/"))
				  dirName = dirName.substring(1);
			  if(dirName.endsWith("/"))
				  dirName = dirName.substring(0, dirName.length()-1);
		  }
 		 // Add this package only if not already present
		  if (!pkgList.contains(dirName)) 
              pkgList.addElement(dirName);		  
		} else {
			FileConnection[] children = null;

			try {
				children = rootDir.listFiles();
			} catch (IOException e) {
				Logger.debug("FileConnection.list threw IOException");
				e.printStackTrace();
			}

			if (children != null) {
				// Any entry named META-INF is skipped, at every depth. A listing error yields no
				// children and is only logged.
				for (FileConnection fc : children) {
					// skip the META-INF directory
					if (!fc.getName().equals("META-INF")) {
						getListOfPkgsInLibrary(bundleDirNameLength, pkgList, fc);
					}
				}
			}
		}
	}
	
    /**
	 * Get the list of packages whose sealing information is present in the Manifest.
	 * 
	 * @param br                  The Buffered Reader that has Manifest contents
	 * @param bundleDirNameLength The length of the bundle directory name
	 * @param rootDir             The described object from where the analysis begins, 
	 *                            bundle root in case of a library, or the WEB-INF/classes/ (or APPLET-INF/classes/) 
	 *                            located within the jar for application
	 */	
	private Vector<String>getSealedPkgsList(BufferedReader br, int bundleDirNameLength,FileConnection rootDir) throws Exception {
		// Start by assuming that we will be in the main section of the manifest
		boolean inMainSection = true;
		// Keep a list of all the packages that will be sealed
		Vector<String> sealedPkgsList = new Vector<String>();
		// The last line (used internally by the Util class)
		StringBuffer lastLine = new StringBuffer();
		StringBuffer name = new StringBuffer();
		StringBuffer value = new StringBuffer();
		String pkgName = null;

		// Util keeps parse state statically, so it must be reset before each manifest is read.
		Util.startNewFile();
		while (!Util.fileEndReached) {
			Util.readAttribute(br, name, value, lastLine);
			// A trailing '/' is dropped, so "com/foo/" matches the "com/foo" form produced from
			// directories.
			if (name.toString().equalsIgnoreCase("Name")) {
                // Save the package name
				pkgName = value.toString();
                // Remove the URL terminater character, if there is any
                if (pkgName.charAt(pkgName.length() - 1) == '/') pkgName = pkgName.substring(0, pkgName.length() - 1);
            }
			else if (name.toString().equalsIgnoreCase("Sealed")) {
				// Only the value "true", in any case, counts as sealed. Sealed in the main section
				// seals every package found under rootDir. Later named sections can add or remove
				// single packages.
				boolean isSealed = value.toString().equalsIgnoreCase("true");

				if (isSealed && inMainSection) {
					// There is no name attribute here, package is directly in
					// the
					// root of the bundle.
					getListOfPkgsInLibrary(bundleDirNameLength, sealedPkgsList, rootDir);
				} else if (isSealed && (pkgName != null)) {
					// Add the package to the list of sealed packages, but only
					// if it is not already there
					if (!sealedPkgsList.contains(pkgName)) {
						sealedPkgsList.addElement(pkgName);
					}
                    // Reset the package name for the next package
                    pkgName = null;
                }
				else if (!isSealed && (pkgName != null) && sealedPkgsList.contains(pkgName)) {
					// This package is recorded as not sealed and it is in the
					// list
					// of packages. Remove it from the list
					sealedPkgsList.removeElement(pkgName);
				}
			}
			// A Name only applies within its own section, and every section after the first is no
			// longer the main one.
			if (Util.atSectionEnd()) {
                // At section end, reset package name as sealing applies only within section.
				pkgName = null;
				inMainSection = false;
				Util.startReadNewSection();
			}
		}

		return sealedPkgsList;
	}

	/**
	 * Get the file path for a new bundle of a given type.
	 * 
	 * @param type
	 *            Type of the bundle whose path is to be obtained.
	 * @return The path of the newly loaded deployment unit.
	 */
	private String getFilePathForNewBundle(byte type) {
		switch (type) {
		case ApplicationGroup.TYPE_CLASSIC_APPLET:
			// The pre-increment makes numbering start at 1, e.g. the second classic application
			// gets "..._appbundle_classicApp2".
			return JC_FILE_ROOT + "classicApp" + (++classicAppBundleLoadCount);
			
		case ApplicationGroup.TYPE_EXTENDED_APPLET:
			return JC_FILE_ROOT + "extendedApp" + (++extendedAppBundleLoadCount);

		case ApplicationGroup.TYPE_WEB:
            // Web applications are extracted one level deeper, under "docroot".
            return JC_FILE_ROOT + "webApp" + (++webAppBundleLoadCount) + "/docroot";

		case Library.TYPE_CLASSIC_LIB:
			return JC_FILE_ROOT + "classicLib" + (++classicLibLoadCount);

		case Library.TYPE_EXTENSION_LIB:
			return JC_FILE_ROOT + "extensionLib" + (++extensionLibLoadCount);

		default:
			return null; // Unknown type implies null file path
		}
	}

	/**
	 * Extracts files from a JAR archive file to the specified directory. The
	 * name of each file and it's contents will be stored in a Hashtable.
	 * 
	 * @param fcRoot
	 *            The directory to which the files will go.
	 * @param jarData
	 *            The byte array corresponding to the JAR archive.
	 * @param classNames
	 *            An empty vector that can be filled with extracted class names.
	 *            Use null to avoid this.
	 * @exception IOException
	 *                Thrown if there is a problem creating the file.
	 */
	private void extract(FileConnection fcRoot, byte[] jarData,
			Vector<String> classNames) throws IOException {

		// The root directory is created before any entry is written into it.
		fcRoot.mkdirs();
		String fileName = null;
		byte[] fileData = null;

		Hashtable<String, byte[]> fileTable = JarExtractor
				.extractFilesToHashtable(jarData);

		Enumeration<String> names = fileTable.keys();

		while (names.hasMoreElements()) {
			fileName = names.nextElement();
			fileData = fileTable.get(fileName);

			Logger.debug("Extracting \"" + fileName + "\" with length = "
					+ fileData.length);

			// Each entry is checked before its file is created, so a name with a ".." segment
			// aborts extraction without writing that entry.
			if (hasParentSegment(fileName)) {
				throw new IOException("Invalid entry name in archive: " + fileName);
			}

			createFile(fcRoot, fileName, fileData);

			// Add file to classNames
			if (classNames != null) {
				// Class names come from entry paths, e.g. "com/foo/A.class" becomes "com.foo.A"
				// (the 6 characters of ".class" are removed).
				if (fileName.endsWith(".class")) {
					// Make sure name is in proper format for loading
					fileName = fileName.replace('/', '.');
					// Need to remove the .class too
					classNames.addElement(fileName.substring(0, fileName
							.length() - 6));
				}
			}
		}
	}

	/**
	 * Checks whether a path contains a ".." segment.
	 * 
	 * @param name
	 *            The path to check.
	 * @return true if any segment of the path is "..".
	 */
	private static boolean hasParentSegment(String name) {
		int start = 0;
		int len = name.length();
		// Running to i == len treats the end of the name as a separator, so a trailing ".." is
		// caught. Both '/' and '\\' split segments, so "a\\..\\b" counts, while "a..b" and "..."
		// do not.
		for (int i = 0; i <= len; i++) {
			if (i == len || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (i - start == 2 && name.charAt(start) == '.'
						&& name.charAt(start + 1) == '.') {
					return true;
				}
				start = i + 1;
			}
		}
		return false;
	}

	/**
	 * Creates a new file.
	 * 
	 * @param fcRoot
	 *            The root directory in which the new file will be created.
	 * @param fileName
	 *            Name of the file to be created.
	 * @param fileData
	 *            The byte array that has to be written to the file.
	 * @throws IOException
	 *             If the data could not be written.
	 */
	private void createFile(FileConnection fcRoot, String fileName,
			byte[] fileData) throws IOException {

		FileConnection fc = new FileConnection(fcRoot, fileName);

		try {
			// A failed create is only logged. The write below is still attempted, and its failure
			// ends the extraction.
			if (!fc.exists()) {
				fc.create();
			}
		} catch (IOException e) {
			Logger.debug("FileConnection threw IOException");
			e.printStackTrace();

		}

		

		// Try to open a stream on to the FC and write the data
		OutputStream os = null;
		try {
			os = fc.openOutputStream();
			os.write(fileData);
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * @param classname
	 * @return true if the given classname starts with a restricted package
	 */
	public boolean isRestrictedPackage(String classname) {
		for (String prefix : restrictedPackages) {
			if (classname.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

}
