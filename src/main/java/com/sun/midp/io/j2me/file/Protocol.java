package com.sun.midp.io.j2me.file;

import com.sun.cldc.io.ConnectionBaseInterface;
import com.sun.javacard.file.FileConnection;
import com.sun.javacard.impl.NativeMethods;

import java.io.IOException;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

import javax.microedition.io.Connection;

/**
 * This class is the implementation of MIDP File Connection 
 * implementation of the <CODE> javax.microedition.io.file
 * .FileConnection </CODE> interface.
 */

@TransactionType(TransactionTypeValue.SUPPORTS)
public class Protocol implements ConnectionBaseInterface {
	/** 
	 * Opens the file resource defined by the URL <CODE> name </CODE> 
	 */
	
	public Connection openPrim(String name, int mode, boolean timeouts) throws IOException {
		// A new FileConnection is made on every call, with mode passed through unchanged; the
		// timeouts flag is not used.
		return new FileConnection(name, true, mode);
	}
	
	// removes itself from NativeMethods
	public void close() throws IOException {
		// Only removes this object from NativeMethods; FileConnection objects returned by openPrim
		// are not closed by this call.
		NativeMethods.removeConnection(this);
	}
}
