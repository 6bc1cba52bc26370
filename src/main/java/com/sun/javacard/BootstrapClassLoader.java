/*
 * Provides the root loader, created once at class initialization with id 0, no parent and an empty
 * class path, and already marked preloaded. Its resource lookup answers requests delegated up from
 * child loaders.
 */
package com.sun.javacard;

import com.sun.cldc.io.ResourceInputStream;
import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;
import java.io.InputStream;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public final class BootstrapClassLoader extends ClassLoader {

	private static final int ID = 0;

	private static final int LEVEL = 0;

	private static final int BUNDLE_ID = 0;

	private static final BootstrapClassLoader bootstrapClassLoader = getNewBootsrapClassLoader();

	private static BootstrapClassLoader getNewBootsrapClassLoader() {
		BootstrapClassLoader btcl = new BootstrapClassLoader();
		NativeMethods.setJCREentry(btcl, false);
		return btcl;
	}

	public static BootstrapClassLoader getBootstrapClassLoader() {
		return bootstrapClassLoader;
	}

	/**
	 * Fields are assigned directly instead of through the base constructor, and every number
	 * passed to the VM here is 0.
	 */
	private BootstrapClassLoader() {
		id = ID;
		parent = null;
		classPath = "";
		preloaded = true;
		// TODO is this call required at all?
		initClassLoader0(id, LEVEL, classPath, ID, BUNDLE_ID);
	}

	/**
	 * Returning null on failure lets a delegating child fall back to its own class path.
	 */
	public InputStream getResourceAsStream(String name) {
		try {
			return new ResourceInputStream(name);
		} catch (IOException e) {
			return null;
		}
	}

}
