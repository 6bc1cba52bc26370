/*
 * Turns raw jar bytes into a table from entry name to entry contents. It asks the card VM first
 * for the entry names and then for each entry's bytes by name. Any IOException from the VM stops
 * extraction and propagates to the caller.
 */
package com.sun.javacard;

import java.io.IOException;
import java.util.Hashtable;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class JarExtractor{

	static String prefix;

	public static Hashtable<String, byte[]> extractFilesToHashtable(byte[] jarData) throws IOException {
		String jarEntryNames[] = getJarEntries(jarData);
		Hashtable<String,byte[]> ht = new Hashtable<String, byte[]>();
		for (String element : jarEntryNames) {
			// Names are converted with the platform default charset, and a repeated name keeps the
			// last entry read.
			ht.put(element, readJarEntry(element.getBytes(), jarData));
		}
		return ht;
	}

	//TODO get rid of these native methods
	private static String[] getJarEntries(byte[] jarData)throws IOException {
		return cardvm.Classes.getJarEntries(jarData);
	}

	private static byte[] readJarEntry(byte[] element, byte[] jarData)throws IOException {
		return cardvm.Classes.readJarEntry(element, jarData);
	}

}
