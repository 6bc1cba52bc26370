/*
 * Represents a class loader whose real state lives in the card VM. Each setter keeps a Java-side
 * copy of the id, class path, bundle id or app type and forwards the same value, keyed by the
 * loader id, to cardvm.Classes. Loaders form a parent chain, and resource lookups ask the parent
 * first before walking this loader's class path. A static table tracks the current loader for each
 * thread. Subclass constructors run initClassLoader0 first, so the VM knows the id before
 * setBundleID or setAppType forward values for it.
 */
package com.sun.javacard;

import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class ClassLoader {

	/**
	 * Holds the current loader for each thread. Null is never stored, because Hashtable rejects
	 * null values, so clearing removes the entry instead.
	 */
	private static Hashtable<Thread,ClassLoader> loaders = getNewLoadersHashtable();

	protected ClassLoader parent;

	protected int id;

	protected boolean preloaded;

	protected String classPath;

	private int bundleID;

	private int appType;

	private static Hashtable<Thread,ClassLoader> getNewLoadersHashtable() {
		Hashtable<Thread,ClassLoader> ht = new Hashtable<Thread,ClassLoader>();
		NativeMethods.setJCREentry(ht, false);
		return ht;
	}

	public static void setCurrentClassLoader(ClassLoader loader) {
		Thread thread = Thread.currentThread();
		if (loader == null) {
			loaders.remove(thread);
		} else {
			loaders.put(thread, loader);
		}
	}

	public static ClassLoader getCurrentClassLoader() {
		return loaders.get(Thread.currentThread());
	}

	ClassLoader(){}
	
	/**
	 * Normalizes the path to end in '/', so null or "" becomes "/" and "apps/x" becomes "apps/x/".
	 * The parent must be non-null because its id is read. The bundle id goes to the VM as 0 until
	 * a subclass calls setBundleID.
	 */
	ClassLoader(ClassLoader parent, String classPath, int level) {
		if (classPath == null) {
			classPath = "";
		}
		if (!classPath.endsWith("/")) {
			classPath = classPath + "/";
		}
		id = getNextAvailableID0();
		this.parent = parent;
		this.classPath = classPath;
		initClassLoader0(id, parent.id, this.classPath, level, 0);
	}

	public final int getID() {
		return id;
	}

	public final boolean isPreloaded() {
		return preloaded;
	}

	public final void setPreloaded(boolean preloaded) {
		Logger.debug("ClassLoader::setPreloaded(" + preloaded
				+ "). CLID: " + id + ", classPath: " + classPath + ", preloaded: " + this.preloaded);
		// Preloading is one-way: once it is true, later calls return here without changing the
		// flag or notifying the VM, though the debug line above still prints.
		if (isPreloaded()) {
			return;
		}
		this.preloaded = preloaded;
		setPreloaded0(id, preloaded);
	}

	/**
	 * Unlike the constructor, this maps null to "" and leaves it empty, while "lib" becomes
	 * "lib/".
	 */
	public void setClassPath(String classPath) {
		if ((classPath != null)
				&& (!classPath.endsWith("/"))) {
			classPath = classPath + "/";
		}
		if (classPath == null) {
			classPath = "";
		}
		this.classPath = classPath;
		setClassPath0(id, this.classPath);
	}

	public void setBundleID(int bundleID) {
		this.bundleID = bundleID;
		setBundleID0(id, this.bundleID);
	}

	public int getBundleID() {
		return this.bundleID;
	}

	public void setAppType(int appType) {
		this.appType = appType;
		setAppType0(id, this.appType);
	}

	public String getClassPath() {
		return this.classPath;
	}

	public Class<?> loadClass(String className) throws ClassNotFoundException {
		if (className == null) {
			throw new NullPointerException();
		}
		// Rejects empty names and names containing '/' or '[', so only dotted names such as
		// "a.b.C" reach the VM.
		if ((className.length() <= 0) || className.indexOf('/') != -1
				|| className.indexOf('[') != -1) {
			throw new ClassNotFoundException(className);
		}
		return loadClass0(id, className);
	}

	public void freeClasses(int bundleID) {
		freeClasses0(bundleID, id);
	}

	/**
	 * Lookup is parent-first: only when the parent chain yields null does this loader try each
	 * class path element, returning the first stream that opens.
	 */
	public java.io.InputStream getResourceAsStream(String name) {
		java.io.InputStream is = null;

		// Must make sure to call the getResourceAsStream on the
		// parent bootstrap class loader to get resources from
		// system jar file.
		Logger.debug("    getResourceAsStream()", name);
		Logger.debug("    ", name);
		if (parent != null) {
			is = parent.getResourceAsStream(name);
		}
		if (is == null && classPath != null) {
			// Elements are split on spaces and ':', so "a/:b/" is tried as "a/" and then "b/".
			StringTokenizer st = new StringTokenizer(classPath, " :");
			String cpElement = null;
			FileConnection fc = null;

			// Now walk through the classpath and look for the file.
			// If found, open it and return.

			while (st.hasMoreTokens()) {
				cpElement = st.nextToken();
				Logger.verbose("cpelement and name are    ",cpElement,name);
				fc = new FileConnection(cpElement, name);

				try {
					if (fc.exists()) {
						is = fc.openInputStream();
						
						// When running in context 0 with a nonzero previous context, ownership of
						// the stream is handed to that previous context before it is returned.
						if (NativeMethods.getCurrentContext() == 0 && NativeMethods.getPreviousContext() != 0){
							NativeMethods.transferOwnershipToPreviousContext(is);
						}
						
						return is;
					}
				} catch (IOException e) {
					// TODO - print to debug log should be enough.
					e.printStackTrace();
				}
			}
		}
		// Null here means neither the parent nor any class path element had the resource.
		return is;
	}

	public final ClassLoader getParent() {
		return parent;
	}

	public static ClassLoader getSystemClassLoader() {
		return BootstrapClassLoader.getBootstrapClassLoader();
	}

	 /**
	  * Each name is followed by a comma, so ["a","b"] yields "a,b,". A null or empty vector yields
	  * "", and both strings go to the VM with this loader's id.
	  */
	 public void initSIPromoting(Vector<String> siList, Vector<String> spList) {
		 StringBuffer shareableClasses = new StringBuffer();
		 StringBuffer sealedPackages = new StringBuffer();
		 
		 if (siList != null) {
			 if (siList.size() > 0) {
				 for (String str: siList) {
					 shareableClasses.append(str + ",");
				 }
			 }
		 }
		 if (spList != null) {
			 if (spList.size() > 0) {
				 for (String str: spList) {
					 sealedPackages.append(str + ",");
				 }
			 }
		 }
		 
		 initSIPromoting0(shareableClasses.toString(), sealedPackages.toString(), id);
		 
	}
	 
	 private void initSIPromoting0(String shareableClasses, String sealedPackages, int loaderId) {
		 cardvm.Classes.initSIPromoting(shareableClasses, sealedPackages, loaderId);
	 }
	 
	public void processShareables() {
		cardvm.Classes.processShareables(id);
	}
	
	public void doneSIPromoting() {
		cardvm.Classes.doneSIPromoting(id);
	}

	// **************************** Native
	// Methods******************************

	protected Class<?> loadClass0(int id, String name) throws ClassNotFoundException {
		return cardvm.Classes.loadClass(id, name);
	}

	private void setPreloaded0(int id, boolean isPreloaded) {
		cardvm.Classes.setPreloaded(id, isPreloaded);
	}

	protected void initClassLoader0(int id, int parentID, String classPath, int level, int bundleId) {
		cardvm.Classes.initClassLoader(id, parentID, classPath, level, bundleId);
	}

	protected void setClassPath0(int id, String cp) {
		cardvm.Classes.setClassPath(id, cp);
	}

	protected void setBundleID0(int id, int bundleID) {
		cardvm.Classes.setBundleID(id, bundleID);
	}

	protected void setAppType0(int id, int appType) {
		cardvm.Classes.setAppType(id, appType);
	}

	protected short getNextAvailableID0() {
		return cardvm.Classes.getNextAvailableID();
	}
	
	protected void freeClasses0(int bundleID, int loaderID) {
		cardvm.Classes.freeClasses(bundleID, loaderID);
	}

}
